/*
 * Runs TracerouteTask against the loopback address with the machine's own ping, gathering
 * onMessage text and a "success|output" string from onResult. await pumps the main looper until
 * that string is set or the time runs out. The loopback trace must finish in one hop and write its
 * raw ping output to the given stream. A task with no host fails at once, and a task cancelled
 * right after start sends neither a result nor a hop line.
 */
package com.qihoo.gamecenter.sdk.support.netdiagnose.traceroute;

import static org.junit.Assert.assertEquals;
import com.qihoo.testsupport.MainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qihoo.gamecenter.sdk.support.netdiagnose.task.NetDiagnoseTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Traceroute with the machine's own ping (iputils-ping, which .ci/run installs) against the loopback host. */
@RunWith(RobolectricTestRunner.class)
public class TracerouteTaskTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> messages = new ArrayList<>();
    /**
     * Null until onResult runs; the tests set it back to null before they wait again.
     */
    private String result;

    private final NetDiagnoseTask.Callback2 cb = new NetDiagnoseTask.Callback2() {
        @Override
        public void onMessage(String msg) {
            messages.add(msg);
        }

        @Override
        public void onResult(boolean success, String output) {
            // For example success true with empty output gives "true|".
            result = success + "|" + output;
        }
    };

    /** Runs the main looper until the result comes or the time is up. */
    private void await(long millis) throws Exception {
        MainLooper.await(() -> result != null, millis);
    }

    @Test
    public void tracesLoopbackInOneHop() throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        new TracerouteTask("127.0.0.1").setOutputStream(raw).start(ctx, cb);
        await(20000);
        assertEquals("true|", result);
        String shown = String.join("", messages);
        assertTrue(shown, shown.startsWith("Trace to 127.0.0.1（此处可能比较耗时，请耐心等待）:\n  1.   127.0.0.1:\n    127.0.0.1\n"));
        // Loopback is reached at hop 1, so no hop 2 line appears.
        assertFalse(shown, shown.contains("2. "));
        String stream = raw.toString("UTF-8");
        assertTrue(stream, stream.contains("Trace原始数据:\n"));
        assertTrue(stream, stream.contains(",t1 :\n"));
        assertTrue(stream, stream.contains("1 received"));
    }

    @Test
    public void noHostAndCancel() throws Exception {
        new TracerouteTask("").start(ctx, cb);
        await(5000);
        assertEquals("false|未指定host\n", result);

        // await waits for a non-null result, so the first run's value must be cleared.
        result = null;
        messages.clear();
        TracerouteTask task = new TracerouteTask("127.0.0.1");
        task.start(ctx, cb);
        task.cancel();
        await(1500); // a run that isn't stopped answers within this time (see above)
        assertNull(result);
        // No hop line means the cancelled run never reached its first probe result.
        assertFalse(messages.toString(), String.join("", messages).contains("127.0.0.1:"));
    }
}
