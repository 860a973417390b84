package com.qihoo.gamecenter.sdk.common.net.task;

/** What a server answered. */
public class HttpResult {
    public String content;
}
