package com.qihoo.sdk.report.advert;

import android.content.Context;

import com.qihoo.sdk.report.storage.GlobalConfig;

/**
 * Once the upload timer runs, sends the app's activation ("active") ad event, once per process;
 * AdvEventUploader skips it unless QHConfig.isAdverActiveEnable().
 */
public final class AdvertScheduler {
    private static boolean scheduled = false;

    public static synchronized void schedule() {
        Context context = GlobalConfig.getApplicationContext();
        if (scheduled || context == null) {
            return;
        }
        scheduled = true;
        AdvEventUploader.upload(context, "active");
    }
}
