package com.qihoo.sdkplugging.host;

import java.util.List;

/**
 * Stand-in for Qihoo's APK plugin host (com.qihoo.sdkplugging), outside code that loads 360's downloadable
 * plugin APKs (real-name, anti-addiction, ...). No plugin is here: the host reports the plugin not working
 * (version 0, real-name not done in the plugin), so the SDK's built-in paths run. The real-name policy code of
 * the cloud config (0 none, 1 first time, 2 every login, 3 not skippable) is 0 until a test sets it.
 */
public class ApkPluggingManager {
    private static final ApkPluggingManager INSTANCE = new ApkPluggingManager();
    private int paySMZcode;

    public static ApkPluggingManager getInstance() {
        return INSTANCE;
    }

    public static boolean apkPluginIsWork() {
        return false;
    }

    public boolean isPluginCanWork() {
        return false;
    }

    public int getMainPluginV() {
        return 0;
    }

    public boolean isDoRealNameWithPlugin() {
        return false;
    }

    public int getPaySMZcode() {
        return paySMZcode;
    }

    /** The cloud config's real-name policy code. */
    public void setPaySMZcode(int code) {
        paySMZcode = code;
    }

    /** No plugin runs the command. */
    public void doPluggingCommand(int type, int module, int command, List<Object> params) {
    }

    public void notifyAllWorkPluginLoginStatusChange(boolean loggedIn) {
    }
}
