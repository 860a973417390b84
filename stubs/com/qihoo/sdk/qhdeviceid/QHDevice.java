package com.qihoo.sdk.qhdeviceid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Stand-in for Qihoo's device-id SDK (com.qihoo.sdk.qhdeviceid.QHDevice): the IMEI (code 20) and the
 * serial number (code 2), read from Android; null when Android doesn't give them.
 */
public final class QHDevice {

    public enum DataType {
        IMEI(20), SerialNo(2);

        final int code;

        DataType(int code) {
            this.code = code;
        }
    }

    public static String getDeviceId(Context context, DataType type) {
        return getDeviceId(context, type.code);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context, int code) {
        try {
            if (code == DataType.IMEI.code) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm.getDeviceId();
            }
            if (code == DataType.SerialNo.code) {
                return Build.SERIAL;
            }
        } catch (SecurityException e) {
            // the app may not read the id
        }
        return null;
    }
}
