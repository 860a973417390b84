/*
 * Opens the competition bulletin board from the float-ball entry for a logged-in host, opens one
 * bulletin by function code 2073 with its page_url, and checks that each container's WebView last
 * loaded the board constant and the given URL. The server is started so that the host's login can
 * reach it, and tearDown closes all containers.
 */
package com.qihoo.gamecenter.sdk.support.competitionbulletin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BulletinPagesTest {
    @After
    public void tearDown() {
        Containers.closeAll();
    }

    @Test
    public void theBoardOpensFromTheFloatBallAndABulletinOnItsUrl() throws Exception {
        StandInServer.start();
        Activity host = Containers.host();
        Containers.logIn(host);
        // "fuchuang" is the entry tag the manager is called with here; the board is launched as a
        // container from the host.
        CompetitionBulletinManager.getInstance().show(host, "fuchuang");
        // startNext returns the board container the manager launched.
        ContainerActivity board = Containers.startNext();
        ContainerActivity detail = Containers.start(new Intent().putExtra("function_code", 2073)
                .putExtra("page_url", "https://mgame.gamecenter.example/bulletin/7.html"));
        MainLooper.await(() -> shadowOf(Containers.webView(detail)).getLastLoadedUrl() != null);
        assertEquals(BulletinPage.BOARD_URL, shadowOf(Containers.webView(board)).getLastLoadedUrl());
        assertEquals("https://mgame.gamecenter.example/bulletin/7.html", shadowOf(Containers.webView(detail)).getLastLoadedUrl());
    }
}
