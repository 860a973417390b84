package com.qihoo.gamecenter.sdkdownload.utils;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;

public class ContextUtils {

    /** The running application, as Android's ActivityThread knows it; null when it can't be had. */
    public static Context getApplicationContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Throwable e) {
            Logger.error("ContextUtils", "currentApplication: ", e);
            return null;
        }
    }
}
