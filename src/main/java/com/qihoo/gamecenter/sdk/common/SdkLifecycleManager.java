package com.qihoo.gamecenter.sdk.common;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;

import java.util.ArrayList;
import java.util.List;

/** Tells the SDK's parts that the SDK is being destroyed, so they stop their work and let go. */
public class SdkLifecycleManager {
    private static final SdkLifecycleManager instance = new SdkLifecycleManager();
    private final List<SdkDestroyListener> listeners = new ArrayList<>();

    /** The parts name their callback onDestroy or onSdkDestroy: both are called. */
    public interface SdkDestroyListener {
        default void onDestroy() {
        }

        default void onSdkDestroy() {
        }
    }

    public static SdkLifecycleManager getInstance() {
        return instance;
    }

    public synchronized void addDestroyListener(SdkDestroyListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The SDK is destroyed: each listener is told once and dropped. */
    public void notifyDestroy() {
        List<SdkDestroyListener> told;
        synchronized (this) {
            told = new ArrayList<>(listeners);
            listeners.clear();
        }
        Logger.debug("SdkLifecycleManager", "destroy, listeners=", told.size());
        for (SdkDestroyListener listener : told) {
            listener.onDestroy();
            listener.onSdkDestroy();
        }
    }
}
