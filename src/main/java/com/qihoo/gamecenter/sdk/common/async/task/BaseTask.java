package com.qihoo.gamecenter.sdk.common.async.task;

/** A request run by HttpRequestExecutor.execute: told its result on the main thread. */
public abstract class BaseTask {
    public abstract void onRequestFinished(TaskResult result);
}
