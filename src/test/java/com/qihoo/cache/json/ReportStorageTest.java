/*
 * Exercises the report store end to end. Entries are queued with addEvent and addRecord, and a
 * merge pass folds them into one encoded report, which decode turns back into JSON;
 * removeFirstReport then clears it. Other tests check that merge blocks on the "data" file lock,
 * that low free space yields a storage report until today's send date is saved, and that removals
 * also rewrite data files sharing the group prefix. Each test calls ReportStorage.init before
 * getInstance, on the Application returned by reset.
 */
package com.qihoo.cache.json;

import android.app.Application;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.config.ControlFlag;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.ExceptionDateStore;
import com.qihoo.sdk.report.storage.FileLock;
import com.qihoo.sdk.report.storage.HeaderManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import static com.qihoo.sdk.report.ReportTestSupport.KEY;
import static com.qihoo.sdk.report.ReportTestSupport.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportStorageTest {
    private Application app;

    @Before
    public void setUp() {
        // reset returns the Application that every store call in the test is given.
        app = ReportTestSupport.reset();
    }

    @Test
    public void recordsGoThroughTheQueueIntoOneLineToSendAndAreRemovedAfterwards() throws Exception {
        ReportStorage.init(app);
        ReportStore store = ReportStorage.getInstance();
        assertTrue("empty queue", store.isEmpty(app));
        assertEquals("empty queue: nothing to send", 0, store.getReportData(app).length);

        // Two events under the same session id "s1" are kept in order in one array, so index 1
        // must hold e=2.
        store.addEvent(app, KEY, "session", "s1", new JSONObject("{\"e\":1}"), DataUploadLevel.L5);
        store.addEvent(app, KEY, "session", "s1", new JSONObject("{\"e\":2}"), DataUploadLevel.L5);
        store.addRecord(app, KEY, "custom", new JSONObject("{\"c\":1}"), DataUploadLevel.L5);
        store.addRecord(app, KEY, "page", new JSONObject("{\"p\":1}"), DataUploadLevel.L5);
        // removeKey drops the "custom" record that is already queued, so the sent report has no
        // "custom" entry.
        store.removeKey(app, KEY, "custom");
        // ~1L sets every flag bit except bit 0, and the header check below expects bit 0 being off
        // to strip "mo".
        store.filterHeaders(app, KEY, new ControlFlag(~1L));
        assertFalse(store.isEmpty(app));

        // The merge pass folds the queued entries into the report that getReportData returns.
        store.merge();
        JSONObject sent = new JSONObject(decode(store.getReportData(app)));
        assertEquals(2, sent.getJSONObject("session").getJSONArray("s1").getJSONObject(1).getInt("e"));
        assertEquals(1, sent.getJSONArray("page").length());
        assertFalse(sent.has("custom"));
        assertEquals(KEY, sent.getJSONObject("header").getString("k"));
        assertFalse("flag bit 0 off removes the model", sent.getJSONObject("header").has("mo"));

        // After the only report is removed, nothing is left to send and the store reports empty.
        assertTrue(store.removeFirstReport());
        assertEquals(0, store.getReportData(app).length);
        assertTrue(store.isEmpty(app));
    }

    @Test
    public void theMergeWaitsForAWriterHoldingTheDataLock() throws Exception {
        ReportStorage.init(app);
        // This thread holds the lock named "data", so the merge thread blocks; join(1000) returns
        // while it is still alive.
        FileLock writer = FileLock.open(app, "data");
        writer.lock();
        Thread merge = new Thread(ReportStorage.getInstance()::merge);
        merge.start();
        merge.join(1000);
        assertTrue("the merge pass waits", merge.isAlive());
        // Releasing the lock lets merge finish; the untimed join below would hang if merge never
        // took the lock.
        writer.unlock();
        writer.close();
        merge.join();
    }

    @Test
    public void lowStorageGivesOneStorageReportADay() throws Exception {
        ReportStorage.init(app);
        ReportStore store = ReportStorage.getInstance();
        // Registers 100000 total blocks with 0 free and 0 available for "/", which makes the store
        // hold a storage report with free 0.
        ShadowStatFs.registerStats("/", 100000, 0, 0);
        assertFalse("the storage report waits to be sent", store.isEmpty(app));
        JSONObject report = new JSONObject(decode(store.getReportData(app)));
        assertEquals(0, report.getJSONObject("storage").getLong("free"));
        assertEquals(KEY, report.getJSONObject("header").getString("k"));

        // Saving today as LastSendDate marks the storage report as sent today, so it is no longer
        // offered.
        ExceptionDateStore.saveDate(app, ExceptionDateStore.ExceptionKey.LastSendDate.name());
        assertTrue("sent today", store.isEmpty(app));
        assertEquals(0, store.getReportData(app).length);
    }

    @Test
    public void dataFilesOfTheGroupPrefixAreRewrittenToo() throws Exception {
        // With group name "Game", a file named "Game-otherkey" beside dataPath counts as another
        // key's data in the same group.
        QHConfig.setGroupName("Game");
        ReportStorage.init(app);
        File other = new File(new File(ReportStorage.dataPath).getParentFile(), "Game-otherkey");
        JSONObject record = new JSONObject().put("header", HeaderManager.getHeader(app, KEY))
                .put("custom", new org.json.JSONArray("[{\"c\":1}]")).put("page", new org.json.JSONArray("[{\"p\":1}]"));
        other.getParentFile().mkdirs();
        // encodeToBytes writes the file in the same encoded form that decode reads back.
        Files.write(other.toPath(), CommonUtil.encodeToBytes(record.toString()));

        // Removing "custom" for KEY must also rewrite the other group file, taking out only
        // "custom" and leaving "page".
        ReportStorage.getInstance().removeKey(app, KEY, "custom");
        JSONObject left = new JSONObject(decode(Files.readAllBytes(other.toPath())));
        assertFalse(left.has("custom"));
        assertTrue(left.has("page"));
    }
}
