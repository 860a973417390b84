package com.qihoo.testsupport;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/** The SDK answers on the main thread: runs its looper until a condition holds or the time is up. */
public final class MainLooper {
    /**
     * Not instantiable; the class only holds static helpers.
     */
    private MainLooper() {
    }

    public static boolean await(Callable<Boolean> condition) throws Exception {
        return await(condition, 15000);
    }

    public static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (condition.call()) {
                return true;
            }
            // Runs the main-thread work queued so far, so answers the SDK posts there can make the
            // condition true.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last idle and check, so work posted during the final sleep still counts.
        ShadowLooper.idleMainLooper();
        return condition.call();
    }
}
