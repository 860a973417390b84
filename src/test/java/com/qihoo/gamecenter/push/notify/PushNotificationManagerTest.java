/*
 * Drives PushNotificationManager under Robolectric. showNotification downloads the entity's icon
 * from the local server and builds a notification on a package-specific channel, with custom
 * content and heads-up layouts. It briefly wakes the screen and wires a click intent. The tests
 * inflate the RemoteViews to read the title, text and icon, then fire the content intent to see
 * the event page opened. When the icon download fails, the bundled drawable is used and the entity
 * keeps no icon path. The cached singleton is cleared before every test, before getManager is
 * called.
 */
package com.qihoo.gamecenter.push.notify;

import static org.junit.Assert.assertEquals;
import com.qihoo.testsupport.MainLooper;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.gamecenter.push.notify.entity.PushContentEntity;
import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.QPushMessageReceiver;
import com.qihoo.testsupport.StandInServer;
import com.quamenix.wzq.qihoo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void freshManager() throws Exception {
        StandInServer.start();
        // sInstance is cleared by reflection so that getManager builds a new manager for this
        // test's application.
        Field instance = PushNotificationManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null); // it holds the Context of an earlier test's application
    }

    private Notification show(PushContentEntity entity) throws Exception {
        PushNotificationManager.getManager(app).showNotification(app, entity);
        // The notification is posted asynchronously after the icon download, so the test waits on
        // the main looper until one appears.
        MainLooper.await(() -> shadowOf(notifications).size() > 0);
        // The id is the absolute hash of the package name, ".push.notification.id." and the entity
        // id; the lookup finds the notification only if it was posted under this id.
        int id = Math.abs((app.getPackageName() + ".push.notification.id." + entity.getId()).hashCode());
        return shadowOf(notifications).getNotification(id);
    }

    private View content(Notification n) {
        // apply inflates the RemoteViews into a real view tree so that its text and image views
        // can be read.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private static Bitmap icon(View view) {
        return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.puchIconImg)).getDrawable()).getBitmap();
    }

    @Test
    public void showsPushWithDownloadedIconWakesScreenAndClickOpensItsPage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7-by-5 PNG, so width 7 shows that the downloaded icon was used and not the bundled
        // one.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        StandInServer.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        // With the screen off, showing the push must take a wake lock.
        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
        // The arguments are id, title, text, message content, icon URL and page URL.
        PushContentEntity entity = new PushContentEntity("42", "New season", "Log in for a gift",
                "{\"gift\":1}", "http://gc.example/push/icon.png", "https://gc.example/event");

        Notification n = show(entity);

        // Fetching the entity's icon URL reaches the local server, which serves the queued PNG.
        assertEquals("GET http://gc.example/push/icon.png HTTP/1.1", StandInServer.takeRequest().getRequestLine());
        assertEquals("360_game_push_" + app.getPackageName(), n.getChannelId());
        assertEquals(R.layout.push_sdk_icon_text_view, n.contentView.getLayoutId());
        assertEquals(R.layout.push_sdk_icon_text_headup_view, n.headsUpContentView.getLayoutId());
        View view = content(n);
        assertEquals("New season", ((TextView) view.findViewById(R.id.pushTitleTV)).getText().toString());
        assertEquals("Log in for a gift", ((TextView) view.findViewById(R.id.pushContentTV)).getText().toString());
        assertEquals(7, icon(view).getWidth());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertEquals(true, wake.isHeld());
        // Within five seconds of main-looper time the wake lock is released.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(false, wake.isHeld());

        // getSavedIntent gives the intent wrapped by the PendingIntent, which carries the click
        // action, the push id, the package and the message model.
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(QPushMessageReceiver.KEY_NOTIFICATION_CLICKED, click.getAction());
        assertEquals("42", click.getStringExtra("pushid"));
        assertEquals(app.getPackageName(), click.getStringExtra("push.notification.pkg.pname"));
        PushMessageModel model = (PushMessageModel) click.getSerializableExtra("key_message");
        assertEquals("42", model.messageId);
        assertEquals("{\"gift\":1}", model.content);
        // Sending the click intent and idling the looper must lead to an ACTION_VIEW activity on
        // the entity's page.
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://gc.example/event", opened.getDataString());
    }

    @Test
    public void missingIconFallsBackToBundledDrawable() throws Exception {
        // Content and page URL are empty; only the icon URL matters here.
        PushContentEntity entity = new PushContentEntity("43", "Title", "Text", "", "http://gc.example/gone.png", "");

        Notification n = show(entity); // the stand-in answers 404

        assertEquals("GET http://gc.example/gone.png HTTP/1.1", StandInServer.takeRequest().getRequestLine());
        // A failed download leaves the entity's icon path null.
        assertNull(entity.getIconPath());
        // Width 48 is the bundled drawable's bitmap, used when no icon was downloaded.
        assertEquals(48, icon(content(n)).getWidth());
    }
}
