package com.qihoo.gamecenter.sdk.common.stat.qos;

import android.content.Context;

/** The device ids the statistics side (QDAS) keeps: its m2, and the OAID it got from the device's id service. */
public class QhOaidUtils {
    private static volatile String oaid;

    /** The m2 QDAS saved (its settings "QH_SDK_M2"), "" before it ran. */
    public static String getQdasM2(Context context) {
        return context.getSharedPreferences("QH_SDK_M2", Context.MODE_PRIVATE).getString("M2", "");
    }

    /** The OAID the id service gave, null until it answered. */
    public static String getOaidFromSdk() {
        return oaid;
    }
}
