package com.qihoo.crash.upload;

import android.content.Context;

import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.GlobalConfig;

/**
 * A post to the plog URL failed: the crash module's next posts go to the update URL until one succeeds.
 */
final class HostFallback {
    static void record(Context context, String failedUrl) {
        HttpPoster.failureCount++;
        CommonUtil.logDebug("HostFallback", "post failed: " + failedUrl);
        if (GlobalConfig.plogUrl.equals(failedUrl)) {
            UploadClient.useBackupUrl = true;
        }
    }
}
