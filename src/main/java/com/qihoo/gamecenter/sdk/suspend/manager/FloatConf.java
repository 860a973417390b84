package com.qihoo.gamecenter.sdk.suspend.manager;

/** The package whose float ball is shown, and when it was asked for. */
public class FloatConf {
    private String packageName;
    private String timestamp;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPkgname() {
        return packageName;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
