package com.qihoo.gamecenter.sdk.login.plugin.qiku;

/** Stand-in (with QikuTokenManager) for the Qiku phone account plugin: the end of a token refresh. */
public interface QikuTokenCallback {
    void onRefreshed(boolean success);
}
