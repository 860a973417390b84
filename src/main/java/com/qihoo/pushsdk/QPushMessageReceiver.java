/*
 * Handles the notification-clicked broadcast: a non-empty push.webview.url extra opens that page
 * with ACTION_VIEW, otherwise the launch intent of the package named in
 * push.notification.pkg.pname is started.
 */
package com.qihoo.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** Receives clicks on push notifications: opens the push's web page, or else the app it came for. */
public class QPushMessageReceiver extends BroadcastReceiver {
    public static final String KEY_NOTIFICATION_CLICKED = "com.qihoo.pushsdk.action.NOTIFICATION_CLICKED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!KEY_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra("push.webview.url");
        // getLaunchIntentForPackage gives null for a package without a launcher activity, and the
        // null check below then starts nothing.
        Intent open = TextUtils.isEmpty(url)
                ? context.getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("push.notification.pkg.pname"))
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (open != null) {
            // A receiver's context has no activity task, so startActivity from here needs
            // NEW_TASK.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
        }
    }
}
