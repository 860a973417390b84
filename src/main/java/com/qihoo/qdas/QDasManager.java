package com.qihoo.qdas;

import android.content.Context;
import android.util.Log;

/** QDAS analytics entry for the push SDK: reports a caught exception under a tag. */
public class QDasManager {
    public static void onError(Context context, Throwable e, String tag) {
        Log.e(tag, "error reported to QDAS", e);
    }
}
