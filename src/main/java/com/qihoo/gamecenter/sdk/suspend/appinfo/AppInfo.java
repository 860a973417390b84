package com.qihoo.gamecenter.sdk.suspend.appinfo;

/** A game on the device as the float ball knows it. */
public class AppInfo {
    private final String appId;

    public AppInfo(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
