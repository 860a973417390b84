/*
 * Wraps receiver registration for the float ball. The two-argument register listens for the fixed
 * list of new-message and no-new-message actions, while the varargs form builds an IntentFilter
 * from whatever actions it is given. unregister catches the IllegalArgumentException Android
 * throws for a receiver that isn't registered, so a second unregister only logs.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.qihoo.gamecenter.sdk.suspend.util.QLog;

/** Registers the float ball's receivers: the message broadcasts (extra "packagename") or the given actions. */
public class MessageBroadcastHelper {
    private static final String[] MESSAGE_ACTIONS = {
            "action_receive_new_system_message", "action_receive_new_service_message",
            "action_receive_new_benefit_message", "action_receive_new_paysale_message",
            "action_receive_new_mygift_message", "action_receive_new_strategy_message",
            "action_no_new_service_message", "action_no_new_system_message",
            "action_no_new_paysale_message", "action_no_new_mygift_message",
            "action_no_new_mygift_message_more"};

    public static void register(Context context, BroadcastReceiver receiver) {
        register(context, receiver, MESSAGE_ACTIONS);
    }

    public static void register(Context context, BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        // An empty actions list gives a filter with no actions, which matches no broadcast.
        for (String action : actions) {
            filter.addAction(action);
        }
        context.registerReceiver(receiver, filter);
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            QLog.debug("MessageBroadcastHelper", "receiver was not registered");
        }
    }
}
