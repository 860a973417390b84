package com.qihoo.crash.upload;

import android.content.Context;

import com.qihoo.sdk.report.storage.CommonUtil;

import org.json.JSONObject;

/**
 * Sends the crash module's reports through HttpPoster as "p=appkey&content=gzip+Base64 JSON".
 * useBackupUrl: the posts go to the update URL after a failure (HostFallback) until one succeeds.
 */
public final class UploadClient {
    public static volatile boolean useBackupUrl = false;

    public static boolean isInitialized() {
        return HttpPoster.instance != null;
    }

    public static synchronized void init(Context context) {
        if (HttpPoster.instance == null) {
            HttpPoster.instance = new HttpPoster();
        }
    }

    /** True when the server took the report. */
    public static boolean upload(Context context, JSONObject data) {
        init(context);
        try {
            String body = "p=" + CommonUtil.loadAppKey(context) + "&content=" + CommonUtil.compressString(data.toString());
            return HttpPoster.instance.post(context, body).success;
        } catch (Throwable t) {
            CommonUtil.logError("UploadClient", "upload", t);
            return false;
        }
    }
}
