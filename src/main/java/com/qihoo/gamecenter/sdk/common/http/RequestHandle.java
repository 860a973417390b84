package com.qihoo.gamecenter.sdk.common.http;

/** The handle HttpRequestExecutor.execute gives for a request it started. */
public class RequestHandle {
}
