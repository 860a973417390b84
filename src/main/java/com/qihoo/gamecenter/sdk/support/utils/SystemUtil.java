package com.qihoo.gamecenter.sdk.support.utils;

import android.content.Context;

public class SystemUtil {
    /** The installed package's version code, -1 when it isn't installed. */
    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }
}
