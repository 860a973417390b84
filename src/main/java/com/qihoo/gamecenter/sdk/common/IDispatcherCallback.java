package com.qihoo.gamecenter.sdk.common;

/** The SDK's answer to the host: one JSON string a call. */
public interface IDispatcherCallback {
    void onFinished(String data);
}
