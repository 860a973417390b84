package com.qihoo.gamecenter.sdk.common.isp;

/** Answer of the China Mobile one-tap login: code 0, -1 back pressed, 1 and 2 the page's two links. */
public interface IChinaMobileCallback {
    /**
     * token carries the login's result; code takes the values listed above.
     */
    void onCallback(boolean ok, String token, String msg, int code);
}
