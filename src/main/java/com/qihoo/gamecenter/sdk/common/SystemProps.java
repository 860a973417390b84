package com.qihoo.gamecenter.sdk.common;

import java.lang.reflect.Method;

/** Reads Android system properties (android.os.SystemProperties is hidden from apps). */
public class SystemProps {
    public static String get(String key) throws Exception {
        Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
        return (String) get.invoke(null, key);
    }
}
