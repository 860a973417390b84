package com.qihoo.gamecenter.sdk.support.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.stat.StatHelper;

import java.util.ArrayList;
import java.util.List;

/** The packages the init config asks about: those installed on the device are reported (stat event). */
public class PackageHelper {
    public void checkPackages(String[] packages, Activity activity) {
        List<String> installed = new ArrayList<String>();
        for (String pkg : packages) {
            try {
                activity.getPackageManager().getPackageInfo(pkg, 0);
                installed.add(pkg);
            } catch (PackageManager.NameNotFoundException absent) {
                // not on this device
            }
        }
        Logger.debug("PackageHelper", "installed of ", packages.length, ": ", installed);
        StatHelper.onEvent(activity, "360sdk_installed_packages", StatHelper.createParam("packages", TextUtils.join(",", installed)));
    }
}
