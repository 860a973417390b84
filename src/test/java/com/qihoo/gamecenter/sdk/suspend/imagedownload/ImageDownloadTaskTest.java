package com.qihoo.gamecenter.sdk.suspend.imagedownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.suspend.data.local.SuspendDataManager;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.StandInServer;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTaskTest {
    /**
     * A PNG header plus three bytes; the test never decodes the image, it only compares bytes.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    private Activity activity;
    private String downloaded;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(activity);
        // Must be set up before getInstance() supplies the download path.
        SuspendDataManager.init(activity);
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    private String download(String url) {
        // Reset so that a callback which never fires shows as null instead of the previous path.
        downloaded = null;
        new ImageDownloadTask(activity, url, new ImageDownloadCallback() {
            @Override
            public void onDownloaded(String path, String imageUrl, int code) {
                downloaded = path;
            }
        }).run();
        return downloaded;
    }

    @Test
    public void downloadsTheImageToItsLocalPath() throws Exception {
        String url = "https://mgame.gamecenter.example/img/icon.png";
        StandInServer.enqueue(new MockResponse().setBody(new Buffer().write(IMAGE)));

        String path = download(url);

        assertEquals(SuspendDataManager.getInstance().getFullPath(url), path);
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(path).toPath()));
        // The request reached the server with the URL's path.
        assertEquals("/img/icon.png", StandInServer.takeRequest().getPath());
    }

    @Test
    public void aFailedDownloadGivesNoPath() throws Exception {
        String url = "https://mgame.gamecenter.example/img/missing.png";
        StandInServer.respondWith(request -> new MockResponse().setResponseCode(404).setBody("<html>not found</html>"));
        assertEquals("", download(url));
        // The 404 body was not saved at the image's path.
        assertFalse(new File(SuspendDataManager.getInstance().getFullPath(url)).exists());

        // The connection drops after the request, with no response at all.
        StandInServer.respondWith(request -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        assertEquals("", download("https://mgame.gamecenter.example/img/dropped.png"));
        assertEquals("", download("mgame.gamecenter.example/img/icon.png")); // no scheme: no request is made
    }
}
