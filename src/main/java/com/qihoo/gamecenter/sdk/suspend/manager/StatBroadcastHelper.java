/*
 * Registers a receiver for the single SuspendStatistics action through MessageBroadcastHelper's
 * varargs form, and unregisters it through the same helper, so unregistering one that isn't
 * registered only logs.
 */
package com.qihoo.gamecenter.sdk.suspend.manager;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.qihoo.gamecenter.sdk.suspend.floatwindow.MessageBroadcastHelper;
import com.qihoo.gamecenter.sdk.suspend.util.SuspendStatistics;

/** Registers the receiver of the float statistics SuspendStatistics sends. */
public class StatBroadcastHelper {
    public static void register(Context context, BroadcastReceiver receiver) {
        MessageBroadcastHelper.register(context, receiver, SuspendStatistics.ACTION);
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        MessageBroadcastHelper.unregister(context, receiver);
    }
}
