/*
 * Checks that starting the SDK first sends a start report, and that a stat event and a reported
 * error queued after the start reach the server in later uploads. Before init, the test sets the
 * per-network upload intervals in the report storage to one second. The timer's rounds then send
 * the queued records soon. Each upload body is unpacked by content() and searched until both
 * records have been seen. tearDown flushes pending events, removes the crash handler and closes
 * containers, so the next test starts from a clean report state.
 */
package com.qihoo.gamecenter.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.qihoo.gamecenter.sdk.common.stat.StatEvents;
import com.qihoo.qdas.QDasManager;
import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.Bootstrap;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.StandInServer;

import java.io.IOException;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    private Application app;

    @After
    public void tearDown() {
        CommonUtil.flushEvents(app);
        ReportTestSupport.uninstallCrashHandler();
        Containers.closeAll();
    }

    /**
     * Recovers an upload's JSON payload from the form body. The text after the "&content=" marker
     * (nine characters, skipped by the +9) is Base64 that decompressFromBase64 turns back into
     * JSON text. A body without the marker gives indexOf -1, so substring would start at 8 and
     * parsing would fail. Only upload requests belong here.
     */
    private static JSONObject content(RecordedRequest request) throws Exception {
        String body = request.getBody().readUtf8();
        return new JSONObject(CommonUtil.decompressFromBase64(body.substring(body.indexOf("&content=") + 9).getBytes()));
    }

    @Test
    public void theStartSendsTheSurvivalReportThenStatEventsAndPushErrors() throws Exception {
        app = ReportTestSupport.reset();
        StandInServer.start();
        StandInServer.respondWith(request -> new MockResponse().setBody("ok"));
        for (String net : new String[]{"G2", "G3", "G4", "W"}) { // the server's setting: upload every second
            // The key is the network name followed by the level's name, e.g. "W" plus "L5" gives
            // "WL5", so all four network kinds get the same interval.
            Bootstrap.setValue(app, net + DataUploadLevel.L5.name(), 1L);
        }
        SdkCore.init(Robolectric.buildActivity(Activity.class).setup().get());
        // The first request after init must be the start report, whose payload has type 1.
        assertEquals(1, content(StandInServer.takeRequest()).getInt("type"));

        // No context is passed. The event carries one parameter, the failing URL, which is checked
        // later under "params".
        SdkCore.reportEvent(null, StatEvents.HTTP_ERROR, Collections.singletonMap("errurl", "https://pay.example/a"));
        QDasManager.onError(app, new IOException("socket closed"), "error_qihoo");

        JSONObject event = null;
        JSONObject error = null;
        // The loop ends only when both records are found. A takeRequest that comes back null fails
        // the assertion instead of looping forever.
        while (event == null || error == null) { // the timer's next rounds send them
            RecordedRequest request = StandInServer.takeRequest();
            assertNotNull("sent in time", request);
            JSONObject sent = content(request);
            for (int i = 0; sent.has("event") && i < sent.getJSONArray("event").length(); i++) { // the start's own requests' too
                JSONObject record = sent.getJSONArray("event").getJSONObject(i);
                // Only a record named HTTP_ERROR replaces the current value, so other events in
                // the same batch leave an earlier match in place.
                event = StatEvents.HTTP_ERROR.equals(record.getString("event")) ? record : event;
            }
            // Only the first entry of a batch's error array is taken, which is enough because a
            // single error is reported.
            error = sent.has("error") ? sent.getJSONArray("error").getJSONObject(0) : error;
        }
        assertEquals(StatEvents.HTTP_ERROR, event.getString("event"));
        assertEquals("https://pay.example/a", event.getJSONObject("params").getString("errurl"));
        assertEquals("error_qihoo", error.getString("tag"));
        assertTrue(error.getString("content").contains("socket closed"));
    }
}
