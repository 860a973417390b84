/*
 * A process-wide registry of callbacks. ContainerActivity removes each entry by id when it
 * delivers a result, so a callback fires at most once; get leaves the entry in place.
 */
package com.qihoo.gamecenter.sdk.common;

import java.util.HashMap;
import java.util.Map;

/** The host's callbacks of the calls under way, by the callback_id the call's intent carries. */
public class DispatcherCallbackManager {
    private static final Map<Long, IDispatcherCallback> callbacks = new HashMap<>();
    private static long lastId = 0;

    public static synchronized long put(IDispatcherCallback callback) {
        // Ids start at 1, so a missing callback_id read as 0 never finds a callback.
        long id = ++lastId;
        callbacks.put(id, callback);
        return id;
    }

    public static synchronized IDispatcherCallback get(long id) {
        return callbacks.get(id);
    }

    /**
     * Returns null when the id was never issued or was already taken.
     */
    public static synchronized IDispatcherCallback remove(long id) {
        return callbacks.remove(id);
    }

    public static synchronized boolean isValidCallback(long id) {
        return callbacks.containsKey(id);
    }
}
