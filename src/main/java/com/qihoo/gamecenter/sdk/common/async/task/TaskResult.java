package com.qihoo.gamecenter.sdk.common.async.task;

/** An asynchronous request's end: the HTTP layer's whole answer, its content, its error code and message. */
public class TaskResult {
    public String response;
    public String content;
    public int errorCode;
    public String errorMessage;
}
