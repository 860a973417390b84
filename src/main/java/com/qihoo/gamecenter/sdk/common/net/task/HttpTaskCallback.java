/*
 * Receives a finished request's HttpResult, whose content holds the answer text.
 */
package com.qihoo.gamecenter.sdk.common.net.task;

public interface HttpTaskCallback {
    void onResult(HttpResult result);
}
