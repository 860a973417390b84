package com.qihoo.sdk.report.upload;

import android.content.Context;

import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.GlobalConfig;

/**
 * A post to the plog URL failed: the next posts go to the update URL until one succeeds.
 */
final class FailureReporter {
    static void report(Context context, String failedUrl) {
        HttpPoster.retryCount++;
        CommonUtil.logDebug("FailureReporter", "post failed: " + failedUrl);
        if (GlobalConfig.plogUrl.equals(failedUrl)) {
            EventFlusher.useUpdateUrl = true;
        }
    }
}
