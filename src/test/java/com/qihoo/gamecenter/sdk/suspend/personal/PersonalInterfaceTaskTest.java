/*
 * Checks that PersonalInterfaceTask posts the personal request and maps both kinds of answer into
 * a PersonalResult. request() starts a task for the activity's package and an app id, and then
 * waits on the main looper until the listener has stored the result. The server answers only
 * /api/float/personal with vf=210: app-0 gets errno 4010 with a message and no data, and any other
 * app gets data echoing the app id and pname. The test then checks the fields of a success and of
 * a refusal.
 */
package com.qihoo.gamecenter.sdk.suspend.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.suspend.personal.model.PersonalResult;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalInterfaceTaskTest {
    /**
     * Written by the listener and read by the wait in request; it is cleared first so that the
     * wait sees only the new result.
     */
    private PersonalResult result;

    private PersonalResult request(Activity activity, String appId) throws Exception {
        result = null;
        new PersonalInterfaceTask(activity, new PersonalResultListener() {
            @Override
            public void onResult(PersonalResult r) {
                result = r;
            }
        }).requestPersonalInfo(activity.getPackageName(), appId);
        // The result arrives through the main looper, so polling it is what lets the task's
        // callback run.
        assertTrue(MainLooper.await(() -> result != null));
        return result;
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void personalInfoComesFromThePersonalServer() throws Exception {
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(activity);
        // the stand-in personal centre answers the user of the app the form names
        StandInServer.respondWith(request -> {
            Uri form = Uri.parse("?" + request.getBody().readUtf8());
            // Other paths or vf values get 404, so the success assertions pass only when the task
            // posts this path with vf=210.
            if (!"/api/float/personal".equals(request.getPath()) || !"210".equals(form.getQueryParameter("vf"))) {
                return new MockResponse().setResponseCode(404);
            }
            String appId = form.getQueryParameter("appid");
            // An error envelope with no data field; the test expects the code and message to be
            // copied and data to stay null.
            if ("app-0".equals(appId)) {
                return new MockResponse().setBody("{\"errno\":4010,\"errmsg\":\"no such app\"}");
            }
            // The nick name is built from the app id sent, and pname is echoed back, so the
            // assertions show what the task put in its form.
            return new MockResponse().setBody(new JSONObject().put("errno", 0).put("data", new JSONObject()
                    .put("nick_name", "player of " + appId).put("pname", form.getQueryParameter("pname"))).toString());
        });

        PersonalResult personal = request(activity, "app-9");
        assertEquals(0, personal.getErrorCode());
        assertEquals(activity.getPackageName(), personal.packageName);
        assertEquals("player of app-9", personal.data.getString("nick_name"));
        assertEquals(activity.getPackageName(), personal.data.getString("pname"));

        PersonalResult refused = request(activity, "app-0");
        assertEquals(4010, refused.getErrorCode());
        assertEquals("no such app", refused.getErrorMessage());
        assertNull(refused.data);
    }
}
