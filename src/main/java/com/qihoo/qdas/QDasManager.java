package com.qihoo.qdas;

import android.content.Context;
import android.util.Log;

import com.qihoo.sdk.report.QHStatAgent;

/** QDAS analytics entry for the push SDK: reports a caught exception under a tag to the stat SDK. */
public class QDasManager {
    public static void onError(Context context, Throwable e, String tag) {
        QHStatAgent.onError(context, Log.getStackTraceString(e), tag);
    }
}
