package com.qihoo360.ld.sdk;

import android.annotation.SuppressLint;
import android.app.ActivityThread;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Stand-in for 360's LD device-id SDK (com.qihoo360.ld.sdk.LDSdk): the same ids, read from Android in the
 * running app (IMEI from TelephonyManager, the serial from Build, Settings.Secure.ANDROID_ID).
 */
public final class LDSdk {

    private static Context context() {
        return ActivityThread.currentApplication();
    }

    /** The IMEI; throws when the app may not read it (READ_PHONE_STATE). */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    @SuppressWarnings("deprecation")
    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
