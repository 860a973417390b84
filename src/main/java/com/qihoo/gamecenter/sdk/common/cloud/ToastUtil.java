/*
 * Shows short messages as toasts and skips any call with no context or an empty message.
 */
package com.qihoo.gamecenter.sdk.common.cloud;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/** The SDK's short messages to the user. */
public class ToastUtil {
    public static void show(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT, 0);
    }

    /** gravity 0 keeps the system's place. */
    public static void show(Context context, String msg, int duration, int gravity) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        Toast toast = Toast.makeText(context, msg, duration);
        // A non-zero gravity pins the toast to that place with no x or y offset.
        if (gravity != 0) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }
}
