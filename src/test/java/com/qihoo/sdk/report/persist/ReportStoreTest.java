/*
 * Exercises the ReportStorage behind ReportStore: records are saved, merged into lines, read back
 * as gzip plus Base64 JSON and truncated once sent. Each test begins from reset() followed by
 * ReportStore.init. The tests check three merge rules: records under the same header share a line,
 * a type-1 header record stays on a line of its own, and merging into a full last line sends each
 * record once.
 */
package com.qihoo.sdk.report.persist;

import android.app.Application;
import android.util.Base64;

import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.config.ControlFlag;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.FileStore;
import com.qihoo.sdk.report.storage.HeaderManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

import static com.qihoo.sdk.report.ReportTestSupport.KEY;
import static com.qihoo.sdk.report.ReportTestSupport.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportStoreTest {
    private Application app;
    private ReportStorage store;

    @Before
    public void setUp() {
        app = ReportTestSupport.reset();
        ReportStore.init(app);
        store = ReportStore.getInstance();
    }

    @Test
    public void eventsGoFromTheStoreIntoOneLineToSendAndAreTruncatedAfterwards() throws Exception {
        assertTrue(store.isNothingToSend(app));
        store.saveReport(app, KEY, "session", "s1", new JSONObject("{\"e\":1}"), DataUploadLevel.L5);
        store.saveReport(app, KEY, "session", "s1", new JSONObject("{\"e\":2}"), DataUploadLevel.L5);
        store.appendData(app, KEY, "custom", new JSONObject("{\"c\":1}"), DataUploadLevel.L5);
        store.appendData(app, KEY, "page", new JSONObject("{\"p\":1}"), DataUploadLevel.L5);
        // The "custom" data appended above is dropped before anything is merged.
        store.removeKey(app, KEY, "custom");
        // ~1L sets every flag bit except bit 0; the assertion on "mo" below ties bit 0 to the
        // model field of the header.
        store.removeFieldsByFlag(app, KEY, new ControlFlag(~1L));
        assertFalse(store.isNothingToSend(app));

        store.mergeReports();
        JSONObject sent = new JSONObject(decode(store.readReport(app)));
        // Both saves under session "s1" land in one array, in save order, so index 1 holds e=2.
        assertEquals(2, sent.getJSONObject("session").getJSONArray("s1").length());
        assertEquals(2, sent.getJSONObject("session").getJSONArray("s1").getJSONObject(1).getInt("e"));
        assertEquals(1, sent.getJSONArray("page").length());
        assertFalse(sent.has("custom"));
        assertEquals(KEY, sent.getJSONObject("header").getString("k"));
        assertFalse("flag bit 0 off removes the model", sent.getJSONObject("header").has("mo"));
        assertTrue(sent.getJSONObject("header").has("br"));

        // Truncation removes the line just read; after it the read comes back empty and the store
        // reports nothing to send.
        assertTrue(store.truncateReport());
        assertEquals(0, store.readReport(app).length);
        assertTrue(store.isNothingToSend(app));
    }

    @Test
    public void headerRecordsOfTypeOneStayOnTheirOwnLine() throws Exception {
        JSONObject header = HeaderManager.getHeader(app, KEY);
        store.saveReport(app, KEY, "session", "s1", new JSONObject("{\"e\":1}"), DataUploadLevel.L5);
        // A type-1 header record is saved after the session record.
        store.saveHeader(app, KEY, header, 1L, DataUploadLevel.L5);
        store.mergeReports();
        // The first line holds only the session record, and the type-1 record surfaces alone after
        // truncation.
        assertEquals("s1", new JSONObject(decode(store.readReport(app))).getJSONObject("session").keys().next());
        assertTrue(store.truncateReport());
        JSONObject survival = new JSONObject(decode(store.readReport(app)));
        assertEquals(1, survival.getInt("type"));
        assertFalse(survival.has("session"));
    }

    @Test
    public void mergingIntoAFullLastLineWritesEachRecordOnce() throws Exception {
        String header = HeaderManager.getHeader(app, KEY).toString();
        // 9000 letters from a generator seeded with 1 give the same text on every run; random
        // letters compress poorly, so the first line stays large.
        StringBuilder noise = new StringBuilder();
        Random random = new Random(1);
        for (int i = 0; i < 9000; i++) {
            noise.append((char) ('a' + random.nextInt(26)));
        }
        String big = "{\"header\":" + header + ",\"big\":[{\"x\":\"" + noise + "\"}]}";
        // The data file is the storage path plus "data/" plus the package name in Base64 with no
        // line wraps; three compressed lines are written straight into it.
        String data = FileStore.getStoragePath(app) + "data/"
                + Base64.encodeToString(app.getPackageName().getBytes(), Base64.NO_WRAP);
        FileStore.writeFile(data, CommonUtil.compressString(big) + "\n"
                + CommonUtil.compressString("{\"header\":" + header + ",\"s\":{\"a\":[{\"e\":1}]}}") + "\n"
                + CommonUtil.compressString("{\"header\":" + header + ",\"s\":{\"a\":[{\"e\":2}]}}") + "\n");

        store.mergeReports();
        // The big line is read first and on its own; the two small lines under the same header
        // follow as one merged line of two records.
        assertTrue(new JSONObject(decode(store.readReport(app))).has("big"));
        assertTrue(store.truncateReport());
        JSONObject merged = new JSONObject(decode(store.readReport(app)));
        assertEquals(2, merged.getJSONObject("s").getJSONArray("a").length());
        assertTrue(store.truncateReport());
        // After the merged line is truncated, nothing is left, so neither small record was written
        // twice.
        assertEquals("no copy of the merged records is left", 0, store.readReport(app).length);
    }
}
