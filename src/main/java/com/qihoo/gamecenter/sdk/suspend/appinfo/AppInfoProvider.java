package com.qihoo.gamecenter.sdk.suspend.appinfo;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;

/** Reads a game's 360 app id from its manifest. */
public class AppInfoProvider {
    /** null when the package isn't installed. */
    public static AppInfo getAppInfo(Context context, String packageName) {
        try {
            return new AppInfo(NetworkUtils.getAppId(context.createPackageContext(packageName, 0)));
        } catch (Exception e) {
            return null;
        }
    }
}
