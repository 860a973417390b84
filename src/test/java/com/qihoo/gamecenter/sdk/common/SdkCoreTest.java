package com.qihoo.gamecenter.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.gamecenter.sdk.common.stat.StatEvents;
import com.qihoo.qdas.QDasManager;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.persist.DataCache;
import com.qihoo.sdk.report.persist.ReportStore;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    @Test
    public void statEventsAndPushErrorsAreKeptByTheStatSdk() throws Exception {
        Application app = ReportTestSupport.reset();
        DataCache.init(app);

        SdkCore.reportEvent(app, StatEvents.HTTP_ERROR, Collections.singletonMap("errurl", "https://pay.example/a"));
        QDasManager.onError(app, new IOException("socket closed"), "error_qihoo");

        ReportStore.getInstance().mergeReports();
        JSONObject sent = new JSONObject(ReportTestSupport.decode(ReportStore.getInstance().readReport(app)));
        JSONObject event = sent.getJSONArray("event").getJSONObject(0);
        assertEquals(StatEvents.HTTP_ERROR, event.getString("event"));
        assertEquals("https://pay.example/a", event.getJSONObject("params").getString("errurl"));
        JSONObject error = sent.getJSONArray("error").getJSONObject(0);
        assertEquals("error_qihoo", error.getString("tag"));
        assertTrue(error.getString("content").contains("socket closed"));
    }
}
