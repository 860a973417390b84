package com.qihoo.gamecenter.sdk.support.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.support.notice.view.NoticeView;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NoticeManagerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(NoticeManager.class, "instance", null); // one per process
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(activity);
        StandInServer.start();
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    private List<NoticeView> overlays() {
        // Notices are added as window overlays, not into the activity's layout, so they are found
        // through the window manager's shadow.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        List<NoticeView> notices = new ArrayList<>();
        for (View view : windows.getViews()) {
            if (view instanceof NoticeView) {
                notices.add((NoticeView) view);
            }
        }
        return notices;
    }

    @Test
    public void noticeShowsOverTheGameUntilClosed() throws Exception {
        StandInServer.enqueue(new MockResponse().setBody(
                "{\"error_code\":0,\"notice\":{\"title\":\"停服公告\",\"content\":\"6日2点至6点停服维护\"}}"));
        NoticeManager.getInstance(activity).requestNotice("2001");

        // MainLooper.await returns true only if one overlay appeared in time.
        assertTrue(MainLooper.await(() -> overlays().size() == 1));
        NoticeView notice = overlays().get(0);
        assertEquals("停服公告", ((TextView) notice.getChildAt(0)).getText().toString());
        assertEquals("6日2点至6点停服维护", ((TextView) notice.getChildAt(1)).getText().toString());
        // The request carries the user id passed to requestNotice and type_id 1.
        assertEquals("/sdk/notice?app_key=&type_id=1&user_id=2001", StandInServer.takeRequest().getPath());

        // The third child closes the notice and removes the overlay at once.
        notice.getChildAt(2).performClick();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void aLaterNoticeTakesThePlaceOfOneStillShown() throws Exception {
        StandInServer.enqueue(new MockResponse().setBody("{\"error_code\":0,\"notice\":{\"title\":\"公告一\",\"content\":\"一\"}}"));
        StandInServer.enqueue(new MockResponse().setBody("{\"error_code\":0,\"notice\":{\"title\":\"公告二\",\"content\":\"二\"}}"));
        NoticeManager.getInstance(activity).requestNotice("2001");
        assertTrue(MainLooper.await(() -> overlays().size() == 1));
        // The second queued response answers this request.
        NoticeManager.getInstance(activity).requestNotice("2002");
        assertTrue(MainLooper.await(() -> "公告二".equals(((TextView) overlays().get(0).getChildAt(0)).getText().toString())));
        // The second notice replaced the first instead of being stacked on it.
        assertEquals(1, overlays().size());
    }

    @Test
    public void anEmptyNoticeShowsNothing() throws Exception {
        StandInServer.enqueue(new MockResponse().setBody("{\"error_code\":0,\"notice\":{\"title\":\"\",\"content\":\"\"}}"));
        NoticeManager.getInstance(activity).requestNotice("2001");
        // Blocks until the request is made, so the wait below covers handling the answer.
        StandInServer.takeRequest();
        // The condition is never true; this just runs the looper for 1000 ms, so a wrongly shown
        // notice would have appeared.
        MainLooper.await(() -> false, 1000);
        assertTrue(overlays().isEmpty());
    }
}
