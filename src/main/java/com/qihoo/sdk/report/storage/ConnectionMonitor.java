/*
 * Keeps a copy-on-write list of listeners and, on the first register call only, installs a single
 * receiver on the application context. Each connectivity broadcast reads the current type, stores
 * it as the last type and, if it differs, sends every listener a connected, changed or lost call.
 */
package com.qihoo.sdk.report.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the network comes, changes type or goes (CONNECTIVITY_ACTION); the type is a
 * CommonUtil.getNetworkType code (-101: WiFi), the flag says whether it is a mobile network.
 */
public final class ConnectionMonitor {

    /**
     * Subclasses override either entry point: onConnected forwards to onConnectionAvailable and
     * onDisconnected to onConnectionLost, so the default forms call the simpler hooks.
     */
    public abstract static class ConnectionListener {
        public void onConnected(boolean mobile, int type) {
            onConnectionAvailable(mobile, type);
        }

        public void onConnectionAvailable(boolean mobile, int type) {
        }

        public void onConnectionChanged(boolean mobile, int type) {
        }

        public void onDisconnected() {
            onConnectionLost();
        }

        public void onConnectionLost() {
        }
    }

    /**
     * Copy-on-write, so a listener registered while the receiver is looping over the list does not
     * break that loop.
     */
    private static final List<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();
    private static BroadcastReceiver receiver;
    private static int lastType;

    public static synchronized void register(Context context, ConnectionListener listener) {
        listeners.add(listener);
        if (receiver != null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // Seeded here so that a broadcast that only repeats the type seen at registration is
        // dropped rather than reported as a new connection.
        lastType = CommonUtil.getNetworkType(appContext);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int type = CommonUtil.getNetworkType(appContext);
                int previous = lastType;
                lastType = type;
                // -1 means no network and -101 WiFi. For example, WiFi to a mobile type 13 calls
                // onConnectionChanged(true, 13), and 13 to -1 calls onDisconnected.
                if (type == previous) {
                    return;
                }
                for (ConnectionListener l : listeners) {
                    if (type == -1) {
                        l.onDisconnected();
                    } else if (previous == -1) {
                        l.onConnected(type != -101, type);
                    } else {
                        l.onConnectionChanged(type != -101, type);
                    }
                }
            }
        };
        appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void registerListener(Context context, ConnectionListener listener) {
        register(context, listener);
    }
}
