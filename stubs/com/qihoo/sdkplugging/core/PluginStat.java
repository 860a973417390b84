package com.qihoo.sdkplugging.core;

import java.util.HashMap;

/**
 * Stand-in for the stats of Qihoo's APK plugin framework (com.qihoo.sdkplugging), outside code that sends
 * them with the plugin's own reporting. No plugin framework is here: the events are dropped.
 */
public class PluginStat {
    public static void onEvent(String event, HashMap params) {
    }
}
