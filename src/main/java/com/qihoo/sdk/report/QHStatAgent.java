package com.qihoo.sdk.report;

import android.content.Context;

import com.qihoo.sdk.report.persist.DataCache;
import com.qihoo.sdk.report.persist.ReportStore;
import com.qihoo.sdk.report.storage.CommonUtil;

import org.json.JSONObject;

/**
 * The stat SDK's facade: the members its own classes use.
 */
public final class QHStatAgent {

    public enum DataUploadLevel {
        L1, L5
    }

    /** The A/B test client, when the host plugged one in. */
    public interface ABTestAPI {
        String getTestValue(Context context);
    }

    public static ABTestAPI qhABTestAPI;

    private static boolean loggingEnabled = false;
    private static String channel;
    private static final ThreadLocal<Boolean> reporting = new ThreadLocal<Boolean>();

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /** The channel the host set; null when it set none. */
    public static String getChannel(Context context) {
        return channel;
    }

    /** Keeps an error of the SDK itself as an "error" record of the store, sent with the other records. */
    public static void onError(Context context, String text, String tag) {
        CommonUtil.logErrorMessage(tag, text);
        if (reporting.get() != null) {
            return; // the store itself failed while keeping an error
        }
        reporting.set(Boolean.TRUE);
        try {
            if (context != null && DataCache.isInitialized()) {
                JSONObject error = new JSONObject();
                error.put("tag", tag);
                error.put("content", text);
                error.put("time", System.currentTimeMillis());
                ReportStore.getInstance().appendData(context, CommonUtil.loadAppKey(context), "error", error, DataUploadLevel.L5);
            }
        } catch (Throwable t) {
            CommonUtil.logError("QHStatAgent", "onError", t);
        } finally {
            reporting.remove();
        }
    }
}
