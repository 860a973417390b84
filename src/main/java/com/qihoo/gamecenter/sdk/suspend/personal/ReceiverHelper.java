/*
 * Wraps MessageBroadcastHelper for the login-finished broadcast: register subscribes a receiver to
 * the action_login_finish action, and unregister removes that receiver again.
 */
package com.qihoo.gamecenter.sdk.suspend.personal;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.qihoo.gamecenter.sdk.suspend.floatwindow.MessageBroadcastHelper;

/** Registers the receiver of the login broadcast (action_login_finish: packagename, login_success). */
public class ReceiverHelper {
    public static void register(Context context, BroadcastReceiver receiver) {
        MessageBroadcastHelper.register(context, receiver, "action_login_finish");
    }

    /**
     * Call with the same context and receiver that were registered.
     */
    public static void unregister(Context context, BroadcastReceiver receiver) {
        MessageBroadcastHelper.unregister(context, receiver);
    }
}
