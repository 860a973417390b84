package com.qihoo.gamecenter.sdk.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DispatcherCallbackManagerTest {
    @Test
    public void callbacksAreKeptByIdUntilRemoved() {
        IDispatcherCallback first = data -> { };
        IDispatcherCallback second = data -> { };
        long a = DispatcherCallbackManager.put(first);
        long b = DispatcherCallbackManager.put(second);
        assertTrue(a != b && DispatcherCallbackManager.isValidCallback(a));
        assertSame(second, DispatcherCallbackManager.get(b));
        assertSame(first, DispatcherCallbackManager.remove(a));
        assertNull(DispatcherCallbackManager.get(a));
        assertFalse(DispatcherCallbackManager.isValidCallback(a));
    }
}
