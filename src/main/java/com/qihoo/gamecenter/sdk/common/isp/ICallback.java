package com.qihoo.gamecenter.sdk.common.isp;

/** Answer of the Unicom and Telecom number sign-in. */
public interface ICallback {
    /**
     * number, token and gwAuth carry the sign-in's results; msg and code describe the outcome.
     */
    void onCallback(boolean ok, String number, String token, String gwAuth, String msg, int code);
}
