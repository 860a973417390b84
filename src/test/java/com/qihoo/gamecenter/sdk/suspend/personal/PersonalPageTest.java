/*
 * Opens the personal centre through SuspendLauncher from a logged-in host and checks the rows the
 * page lists. The server echoes the posted appid into nick_name, so the expected row "player of
 * appid1" shows which app id the page sent.
 */
package com.qihoo.gamecenter.sdk.suspend.personal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.suspend.launcher.SuspendLauncher;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalPageTest {
    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void personalCentreListsTheUsersDataForThisGame() throws Exception {
        StandInServer.start();
        Activity host = Containers.host();
        Containers.logIn(host);
        StandInServer.respondWith(request -> {
            Uri form = Uri.parse("?" + request.getBody().readUtf8());
            return new MockResponse().setBody(new JSONObject().put("errno", 0).put("data", new JSONObject()
                    .put("nick_name", "player of " + form.getQueryParameter("appid"))).toString());
        });
        // Asks for the personal page of the host's own package; the page opens as the next started
        // ContainerActivity.
        SuspendLauncher.openPersonal(host, host.getPackageName(), false);
        ContainerActivity page = Containers.startNext();
        // Waits until the loaded rows replace whatever the page shows first; the result is not
        // checked, and the assertion below does the checking.
        MainLooper.await(() -> Containers.rows(page).get(0).startsWith("nick"));
        assertEquals("[nick_name: player of appid1]", Containers.rows(page).toString());
    }
}
