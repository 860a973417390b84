/*
 * Checks where FloatingIconCallbackImpl sends a click on each float-menu entry. serverEntries
 * builds MenuItems the way FloatConfig does from the server's JSON. click() wraps one in MenuData
 * and returns the activity it started, and pageParams unwraps the JSON that container pages carry.
 * Tests cover the fixed tags, the wallet's login-first path, unknown tags, clicks on non-entries
 * and clicks while offline.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.suspend.base.api.ApiConfig;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.FloatingIconListener;
import com.qihoo.gamecenter.sdk.suspend.menu.model.MenuItem;
import com.qihoo.testsupport.Containers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Menu clicks on the entries FloatConfig builds from the server's menu (the menu window hands them on as MenuData). */
@RunWith(RobolectricTestRunner.class)
public class FloatingIconCallbackImplTest {
    /**
     * Pages opened through this activity carry their fields as JSON in the params extra.
     */
    private static final String CONTAINER = "com.qihoo.gamecenter.sdk.activity.ContainerActivity";
    private Application app;
    private FloatingIconCallbackImpl callback;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        callback = new FloatingIconCallbackImpl(app);
        // Each test starts logged out; the wallet case depends on it.
        CookieManager2.clearSession(app);
    }

    @After
    public void tearDown() {
        Containers.closeAll();
    }

    /** The server's entries as FloatConfig turns them into menu items. */
    private List<MenuItem> serverEntries(String... tagsAndCodes) throws Exception {
        // Arguments come as tag and function-code pairs. Each entry uses its tag as title and
        // room-7 as url, and tests index the returned items in the order the pairs were given.
        FloatWindowMenu.MenuItemInfo info = new FloatWindowMenu.MenuItemInfo();
        info.items = new ArrayList();
        for (int i = 0; i < tagsAndCodes.length; i += 2) {
            info.items.add(new ServerFloatConfig.MenuEntry(new JSONObject().put("tag", tagsAndCodes[i])
                    .put("title", tagsAndCodes[i]).put("url", "room-7").put("function_code", Integer.parseInt(tagsAndCodes[i + 1]))));
        }
        FloatConfig.getInstance().setServerConfig(info);
        return FloatConfig.getInstance().getServerConfigEntries(app.getPackageName());
    }

    private Intent click(MenuItem item) {
        FloatingIconListener.MenuData data = new FloatingIconListener.MenuData();
        data.objParam = item;
        callback.onMenuItemClick(data);
        // Null when the click started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private static JSONObject pageParams(Intent intent) throws Exception {
        assertEquals(CONTAINER, intent.getComponent().getClassName());
        // The params extra is a JSON object whose own params object holds the page's fields.
        return new JSONObject(intent.getStringExtra("params")).getJSONObject("params");
    }

    private void logIn() {
        CookieManager2.setAccessToken("tok-1");
        CookieManager2.setUserName("player1");
        CookieManager2.setAvatar("https://mgame.gamecenter.example/a.png");
    }

    @Test
    public void eachTagOpensItsPage() throws Exception {
        // Live and board are given code 0, yet they open with 2049 and 2072, so those codes come
        // from the tag, not the entry.
        List<MenuItem> items = serverEntries("float_personal", "2081", "float_live", "0", "float_wallet", "1030",
                "float_board", "0", "float_activity", "2050");
        String pkg = app.getPackageName();

        Intent personal = click(items.get(0));
        assertEquals(pkg, personal.getComponent().getPackageName());
        assertEquals(2081, personal.getIntExtra("function_code", 0));
        assertNull("the personal page opens once", shadowOf(app).getNextStartedActivity());

        Intent live = click(items.get(1));
        assertEquals(2049, live.getIntExtra("function_code", 0));
        assertEquals(ApiConfig.LIVE_URL, live.getStringExtra("page_url"));

        // logged out: the wallet asks for the login first, and opens once it is done
        Intent login = click(items.get(2));
        // The login page goes through the container with code 257 and carries the id of a
        // registered callback.
        assertEquals(257, login.getIntExtra("function_code", 0));
        assertEquals(CONTAINER, login.getComponent().getClassName());
        logIn();
        // Finishing that callback after logging in opens the wallet itself, through the container
        // with code 1030.
        DispatcherCallbackManager.get(login.getLongExtra("callback_id", 0)).onFinished("{}");
        assertEquals(1030, pageParams(shadowOf(app).getNextStartedActivity()).getInt("function_code"));

        Intent board = click(items.get(3));
        assertEquals(2072, board.getIntExtra("function_code", 0));
        assertEquals("fuchuang", board.getStringExtra("page_from"));

        Intent activity = click(items.get(4));
        assertEquals(pkg, activity.getComponent().getPackageName());
        // The activity page is told which app it is for.
        assertEquals(pkg, activity.getStringExtra("pkg_name"));
        assertEquals(2050, pageParams(activity).getInt("function_code"));
    }

    @Test
    public void unknownTagOpensTheEntrysOwnPage() throws Exception {
        // An unknown tag opens a page with the entry's own code and url.
        Intent page = click(serverEntries("float_gift_center", "2059").get(0));
        assertEquals(app.getPackageName(), page.getComponent().getPackageName());
        JSONObject params = pageParams(page);
        assertEquals(2059, params.getInt("function_code"));
        assertEquals("room-7", params.getString("url"));

        FloatingIconListener.MenuData notAnEntry = new FloatingIconListener.MenuData();
        // An objParam that is not a MenuItem starts nothing.
        notAnEntry.objParam = "float_gift_center";
        callback.onMenuItemClick(notAnEntry);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offlineClickShowsAToastAndOpensNothing() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<MenuItem> items = serverEntries("float_gift_center", "2059", "clock", "2059", "float_alarm_clock", "2059");

        // Offline, the gift center and the plain clock tag each show the toast and start nothing.
        assertNull(click(items.get(0)));
        assertEquals("网络环境不通，请检查后重试", ShadowToast.getTextOfLatestToast());
        assertNull(click(items.get(1)));
        assertEquals(2, ShadowToast.shownToastCount());

        // the alarm clock works offline
        assertEquals(2059, pageParams(click(items.get(2))).getInt("function_code"));
        // The alarm clock opened offline without adding a toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
