package com.qihoo.gamecenter.sdk.suspend.util;

import android.content.Context;
import android.content.Intent;

/** Float ball statistics: sent as the broadcast that LocalService's stat receiver hands to the stat SDK. */
public class SuspendStatistics {
    public static final String ACTION = "360floatsdk.stat.action";

    /** An event of the given package's float ball. */
    public static void report(String event, String pkg, Context context) {
        if (context == null) {
            return;
        }
        QLog.debug("SuspendStatistics", "event ", event, " pkg ", pkg);
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("360floatsdk.stat.action.param.pkgname", pkg);
        intent.putExtra("360floatsdk.stat.action.param.event", event);
        context.sendBroadcast(intent);
    }

    /** An event of this app's float ball; the label only goes to the log. */
    public static void onEvent(String event, String label, Context context) {
        QLog.debug("SuspendStatistics", "label ", label);
        if (context != null) {
            report(event, context.getPackageName(), context);
        }
    }
}
