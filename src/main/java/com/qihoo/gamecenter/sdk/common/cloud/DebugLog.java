package com.qihoo.gamecenter.sdk.common.cloud;

import android.util.Log;

/** Debug trace of the cloud-gaming helpers. */
public class DebugLog {
    public static void log(String msg) {
        Log.d("DebugLog", String.valueOf(msg));
    }
}
