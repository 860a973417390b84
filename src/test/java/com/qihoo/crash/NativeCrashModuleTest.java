/*
 * Writes a crash dump into the app's files directory, starts NativeCrashModule and waits on the
 * uploader's executor, then inspects what the local server received. The server returns 200 only
 * for bodies starting with "p=KEY&content=" and 400 otherwise. The dump must arrive gzipped and
 * Base64-encoded byte for byte, with level "fatal" and complete true, and then be deleted. With no
 * dump nothing is sent, and a daily limit of one holds back a second dump, which stays on disk.
 */
package com.qihoo.crash;

import android.app.Application;
import android.util.Base64;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.advert.AdvEventUploader;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.testsupport.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static com.qihoo.sdk.report.ReportTestSupport.content;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** com.qihoo.crash is instrumented so that its System.loadLibrary is Robolectric's no-op: the native library can't be had. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.qihoo.crash")
public class NativeCrashModuleTest {
    private Application app;
    private File dump;

    @Before
    public void setUp() throws Exception {
        app = ReportTestSupport.reset();
        StandInServer.start();
        // A body with any other key or shape gets 400, so an upload counts as taken only when it
        // is well formed.
        StandInServer.respondWith(request -> new MockResponse().setResponseCode(
                request.getBody().clone().readUtf8().startsWith("p=" + ReportTestSupport.KEY + "&content=") ? 200 : 400));
        QHConfig.setAutoCollectNativeCrash(true);
        // The module picks up this dump file name; each test writes the file itself.
        dump = new File(app.getFilesDir(), "_ccrash.dmp");
    }

    private void startAndWait() throws Exception {
        NativeCrashModule.start(app);
        // Waiting on an empty task submitted to the uploader's executor is how the test waits for
        // the work queued by start.
        AdvEventUploader.getExecutor(app).submit(() -> { }).get();
    }

    private static byte[] gunzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void theDumpIsUploadedWholeAndDeleted() throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            // i * 31 truncated to a byte gives varied content, e.g. i = 9 gives 279, stored as 23;
            // 3000 bytes shows nothing is cut off.
            data[i] = (byte) (i * 31);
        }
        Files.write(dump.toPath(), data);
        startAndWait();

        JSONObject exception = content(StandInServer.takeRequest()).getJSONObject("exception");
        // The test does not fix the array's key, so it takes whichever key the exception object
        // holds first.
        JSONObject record = exception.getJSONArray(exception.keys().next()).getJSONObject(0);
        assertArrayEquals(data, gunzip(Base64.decode(record.getString("content"), Base64.NO_WRAP)));
        assertEquals("fatal", record.getString("level"));
        assertTrue(record.getBoolean("complete"));
        assertFalse("deleted once the server took it", dump.exists());
    }

    @Test
    public void nothingIsSentWithoutADumpNorPastTheDailyLimit() throws Exception {
        startAndWait();
        assertEquals("no dump", 0, StandInServer.requestCount());

        // A limit of one lets the first dump go and must hold back the second on the same day.
        GlobalConfig.setMaxNativeExceptionCount(app, 1);
        Files.write(dump.toPath(), "first crash".getBytes());
        startAndWait();
        RecordedRequest first = StandInServer.takeRequest();
        assertNotNull(first);
        Files.write(dump.toPath(), "second crash".getBytes());
        startAndWait();
        // The second dump is neither sent nor deleted.
        assertEquals("one a day", 0, StandInServer.requestCount());
        assertTrue(dump.exists());
    }
}
