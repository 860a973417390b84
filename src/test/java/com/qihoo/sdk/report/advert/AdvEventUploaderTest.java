/*
 * With ad activation turned on and the Android ID set to "feed01", one upload call must post the
 * event to /adv/event.php three times. The first two responses fail with 500 and 502, and the
 * third succeeds. Each post must carry the same form body, and no fourth post may follow.
 */
package com.qihoo.sdk.report.advert;

import android.app.Application;
import android.provider.Settings;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.testsupport.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static com.qihoo.sdk.report.ReportTestSupport.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdvEventUploaderTest {

    @Test
    public void adEventIsPostedUpToThreeTimes() throws Exception {
        Application app = ReportTestSupport.reset();
        StandInServer.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "feed01");
        QHConfig.setAdverActiveEnable(true);
        // Responses are served in the order queued: two server errors, then a success.
        StandInServer.enqueue(new MockResponse().setResponseCode(500));
        StandInServer.enqueue(new MockResponse().setResponseCode(502));
        StandInServer.enqueue(new MockResponse().setBody("ok"));

        AdvEventUploader.upload(app, "pay_success");
        for (int i = 0; i < 3; i++) {
            RecordedRequest request = StandInServer.takeRequest();
            assertEquals("/adv/event.php", request.getPath());
            String body = request.getBody().readUtf8();
            // The body starts with the app key, an empty oaid and the Android ID set above.
            assertTrue(body, body.startsWith("appkey=" + KEY + "&oaid=&androidid=feed01&os=0&vc=2.17.1_1aaf24f5"));
            assertTrue(body, body.contains("&pkg=" + app.getPackageName() + "&u=null&event_name=pay_success&dc_token="));
        }
        Thread.sleep(300);
        // All three requests were taken above, so a count of 0 means nothing more arrived within
        // the 300 ms wait.
        assertEquals("no fourth try", 0, StandInServer.requestCount());
    }
}
