package com.qihoo.gamecenter.sdk.suspend.manager;

/** A message broadcast as LocalService dispatches it: its action and the package it is for. */
public class MessageBean {
    private String action;
    private String packageName;

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
