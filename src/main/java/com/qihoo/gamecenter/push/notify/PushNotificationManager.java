/*
 * Turns push content entities into system notifications. A caller passes an entity to
 * showNotification, which checks it and hands it to doDownload. If the entity has an icon URL, a
 * background DownloadTask fetches the icon and its callback stores the local path before calling
 * doShowPush; otherwise the path is cleared and doShowPush runs at once. doShowPush derives a
 * stable notification id, builds a notification from custom layouts looked up by name at runtime
 * (falling back to a plain builder notification), posts it, and wakes the screen for five seconds
 * if it is off. A single shared instance holds the context, NotificationManager, channel id and
 * wake lock.
 */
package com.qihoo.gamecenter.push.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.qihoo.gamecenter.push.notify.entity.PushContentEntity;
import com.qihoo.gamecenter.push.notify.download.DownloadListener;
import com.qihoo.gamecenter.push.notify.download.DownloadTask;
import com.qihoo.gamecenter.sdk.common.cloud.FileUtils;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.QPushMessageReceiver;

import java.util.Date;

/**
 * 通知栏及本地推送通知管理类
 *
 */

public class PushNotificationManager {

    private static final String TAG = "PushNotificationManager"; //调试日志用
    private NotificationManager notificationManager = null;//通知服务类
    private String packageName;
    /**
     * Fixed prefix plus the package name, so each host app gets its own channel; both builders use
     * it on Android O and later.
     */
    private String channelId;
    private static PushNotificationManager sInstance;

    private PushNotificationManager(Context context) {
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
         this.context = context;
         this.packageName = context.getPackageName();
        channelId="360_game_push_" + packageName;
    }

    /**
     * Lazily creates the single instance, so the NotificationManager, package name and channel id
     * all come from the context of the first call; later contexts only reach the instance through
     * showNotification.
     */
    public static PushNotificationManager getManager(Context context) {
        if (sInstance == null) {
            sInstance = new PushNotificationManager(context);
        }
        Logger.debug(TAG, "PushNotificationManager getManager.");
        return sInstance;
    }

    /**
     * 显示没有被下载的Push通知
     *
     * @param context  上下文
     * @param entity   通知内容实体类
     */
    public synchronized void showNotification(final Context context, final PushContentEntity entity) {
        // The context stored here is the one that doDownload, the builders and every resource
        // lookup use afterwards.
        this.context = context;
        // An entity without an id is dropped, because the id feeds both the notification id and
        // the click intent.
        if (context == null || notificationManager == null
                || entity == null || TextUtils.isEmpty(entity.getId())) {
            Logger.debug(TAG, "invalid null params in   showNomalNotification().");
            return;
        }
        Logger.debug(TAG, "prepare to download.");
        doDownload(entity);
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                if (msg.obj instanceof PushContentEntity) {
                    doShowPush((PushContentEntity) msg.obj);
                }
            }
            super.handleMessage(msg);
        }
    };

    public void doShowPush(PushContentEntity pushContentEntity) {
        // The same push id always maps to the same notification id, so a repeated push replaces
        // its earlier notification instead of adding a second one.
        int notifyId = getNotificationId(pushContentEntity.getId());
        Notification n = null;
        try {
            Logger.debug(TAG, "notifyId:", notifyId);
            n = createRemoteViewNotification(pushContentEntity, notifyId);
            // Null means no click intent could be made, so nothing is posted and the screen is not
            // woken.
            if (n == null) {
                Logger.debug(TAG, "notification is null. doShowPush().");
                return;
            }
            Logger.debug(TAG, "going 2 call notify, doShowPush().");
            notificationManager.notify(notifyId, n);
            // 判断屏幕是否点亮
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean screenOn = powerManager.isScreenOn();
            Logger.debug(TAG, "isScreenOn: ", screenOn);
            if (!screenOn) {
                // 电话锁屏后，默认亮屏5s
                acquireWakeLock(screenWakeDelay, context);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        releaseWakeLock();
                    }
                }, screenWakeDelay);
            }

        } catch (Exception e) {
            Logger.error(TAG, e);
        } catch (Throwable e) {
            Logger.error(TAG, e);
        }
    }


    /**
     * Milliseconds, used both as the wake-lock timeout and as the delay before the handler
     * releases it.
     */
    private static int screenWakeDelay = 5000;

    /**
     * 下载Push图片
     *
     */
    public void doDownload(final PushContentEntity entity) {
        // Entities that fail isValid are only logged; no notification is built for them.
        if (entity != null && entity.isValid(context)) {
            Logger.debug(TAG, "prepare to download icon--", entity.getIconUrl());
            if (!TextUtils.isEmpty(entity.getIconUrl())) {
                // The listener stores whatever path the task reports and then shows the push; if
                // that path is empty or the file is unusable, the builders fall back to the
                // bundled or app icon.
                DownloadTask downloadTask = new DownloadTask(context, ".png", new DownloadListener() {
                    @Override
                    public void onDownloadFinished(String filepath) {
                        Logger.debug(TAG, "download icon  finished,filepath--", filepath);
                        entity.setIconPath(filepath);
                        PushNotificationManager.this.doShowPush(entity);
                    }
                });
                downloadTask.execute(entity.getIconUrl());
            } else {
                // Clearing the path makes the builders use the default drawable rather than any
                // earlier path left on the entity.
                entity.setIconPath("");
                doShowPush(entity);
            }
        } else {
            Logger.debug(TAG, "param bean is invalid.  in  doDownload()");
        }
    }

    /**
     * Fallback used when the custom layout resource cannot be found; builds a standard
     * title-and-text notification whose tap fires the same broadcast as the custom one.
     */
    private Notification createNormalNotification(PushContentEntity entity, boolean isHeadsViews, int notifyId) {
        Logger.debug(TAG, "begin to   createNormalNotification.");
        Intent openIntent = createOpenIntent(entity);
        if (openIntent == null) {
            Logger.debug(TAG, "openIntent  is emty ,so return.");
            return null;
        }
        // Using notifyId as the request code gives each push its own PendingIntent; with
        // FLAG_UPDATE_CURRENT, a repeat of the same push overwrites the extras of the existing
        // one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // getDrawableId falls back to the app icon, so this is 0 only if neither resource is
        // found, and then no small icon is set.
        int icon = getDrawableId("qihoo360_a_orange_icon");
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(entity.getTitle().trim());
        builder.setContentText(entity.getText().trim());
        if (icon > 0) {
            builder.setSmallIcon(icon);
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setContentIntent(pendingIntent);
        Bitmap iconBitmap = this.getIconBitmap(entity, icon);
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            builder.setLargeIcon(iconBitmap);
        }
        builder.setLargeIcon(iconBitmap);
        // On O and later a channel is required; calling createNotificationChannel again with an
        // existing id keeps that channel's importance, so repeated calls do not reset user
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, packageName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();
        // 一个新通知，能滚动显示在状态栏上
        notification.when = System.currentTimeMillis();
        notification.tickerText = entity.getTitle();
        notification.defaults = Notification.DEFAULT_LIGHTS;
        return notification;
    }

    // 获取Push图标
    private Bitmap getIconBitmap(PushContentEntity entity, int defaultLocalIcon) {
        // Prefers the downloaded icon file; if it cannot be loaded, the bundled drawable is cast
        // to BitmapDrawable, so defaultLocalIcon must name a bitmap drawable.
        Bitmap bitmap = loadBitmapFromFile(entity.getIconPath());
        if (bitmap == null || bitmap.isRecycled()) {
            final Drawable drawable = context.getResources().getDrawable(defaultLocalIcon);
            if (drawable != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }
        return bitmap;
    }

    // 创建 Push Notification
    private Notification createRemoteViewNotification(PushContentEntity entity,
                                                      int notifyId) {
        if (entity == null) {
            Logger.debug(TAG, "pushContentEntity  is empty, so return.");
            return null;
        }
        RemoteViews remoteViews = null;
        RemoteViews remoteHeadsViews = null;
        // Only logged here; createRemoteViews substitutes the bundled icon when the file cannot be
        // loaded.
        if (TextUtils.isEmpty(entity.getIconPath())
                || !FileUtils.isFileAvailable(entity.getIconPath())) {
            Logger.debug(TAG, "当前push图片下载失败");
        }

        // Upper-casing the model makes the later OPPO check match regardless of case.
        String curMobileModel = android.os.Build.MODEL.toUpperCase();

        // Common
        Intent openIntent = createOpenIntent(entity);
        if (openIntent == null) {
            Logger.debug(TAG, "openIntent  is emty ,so return.");
            return null;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                notifyId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // Both layouts are built from the same entity; a missing normal layout switches to the
            // plain notification, while a missing head-up layout reuses the normal views.
            remoteViews = createRemoteViews(entity, false);
            remoteHeadsViews = createRemoteViews(entity, true);
            if (remoteViews == null) {
                Logger.debug(TAG, "自定义push创建失败，使用系统默认资源");
                Logger.debug(TAG, "remoteViews  is null .");
                return createNormalNotification(entity, false, notifyId);
            }
            // 悬浮通知布局缺失时使用普通布局
            if (remoteHeadsViews == null) {
                remoteHeadsViews = remoteViews;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        Logger.debug(TAG, "begin to   createRemoteViewNotification.");
        int icon = getDrawableId("qihoo360_a_orange_icon");
        Notification.Builder builder = new Notification.Builder(context);
        if (icon > 0) {
            builder.setSmallIcon(icon).build();
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setContent(remoteViews);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);
        // On Lollipop and later the notification is public on the lock screen and is flagged for
        // full-screen display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HEADUP
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setFullScreenIntent(null, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, packageName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
        /******** 创建Notification ********/
        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The head-up view is assigned on the built notification, after build().
            notification.headsUpContentView = remoteHeadsViews;
        }
        notification.contentIntent = pendingIntent;
        // Auto-cancel is set both on the builder and as a flag, so tapping the notification
        // removes it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Logger.debug(TAG, "model:", curMobileModel);
        if (curMobileModel.contains("OPPO")) {
            // On devices whose model contains OPPO, the notification is also marked ongoing, so it
            // cannot be swiped away; tapping still removes it through auto-cancel.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        // -1 is Notification.STREAM_DEFAULT, the default stream for any notification sound.
        notification.audioStreamType = -1;
        return notification;
    }

    /**
     * Inflates the host app's layout by name and fills the views named puchIconImg, pushTitleTV,
     * pushContentTV and pushTsTv, which both layouts must define; returns null only for a null
     * entity or a missing layout.
     */
    private RemoteViews createRemoteViews(PushContentEntity pushContentEntity, Boolean isForHeadUpView) {
        int layoutId;
        if (pushContentEntity == null) {
            Logger.debug(TAG, "invalide  param  , pushContentEntity is empty.");
            return null;
        }

        if (isForHeadUpView) {
            layoutId = getLayoutId("push_sdk_icon_text_headup_view");
        } else {
            layoutId = getLayoutId("push_sdk_icon_text_view");
        }

        if (layoutId  <= 0) {
            Logger.debug(TAG, "layout资源文件不存在,");
            return null;
        }

        RemoteViews remoteView = new RemoteViews(context.getPackageName(), layoutId);
        // Push Icon
        Bitmap iconBm = loadBitmapFromFile(pushContentEntity.getIconPath());
        if (iconBm == null || iconBm.isRecycled()) {
            remoteView.setImageViewResource(getViewId("puchIconImg"),
                    getDrawableId("qihoo360_a_orange_icon"));
        } else {
            remoteView.setImageViewBitmap(getViewId("puchIconImg"),
                    iconBm);
        }
        // Push Title
        remoteView.setTextViewText(getViewId("pushTitleTV"),
                pushContentEntity.getTitle());
        // Push Text
        remoteView.setTextViewText(getViewId("pushContentTV"),
                pushContentEntity.getText());

        // 时间戳
        Date curDate = new Date();
        // Local time, with hours unpadded and minutes zero-padded: 9:05 gives "9:05" and 14:30
        // gives "14:30".
        String ts = curDate.getHours() + ":"
                + (curDate.getMinutes() < 10 ? "0" + curDate.getMinutes() : curDate.getMinutes());
        remoteView.setTextViewText(getViewId("pushTsTv"), ts);

        boolean isReturnValueNull;
        if (remoteView == null) {
            isReturnValueNull = true;
        } else {
            isReturnValueNull = false;
        }

        Logger.debug(TAG, "createRemoteViews  return value is null:", isReturnValueNull);
        return remoteView;
    }

    /**
     * 根据推送内容id来得到推送notification id，传入时候保证一直。
     */
    private int getNotificationId(String pushId) {
        // Example: package com.example.game with push id 42 hashes the string
        // "com.example.game.push.notification.id.42" and negates a negative hash so that the id is
        // positive.
        String value = context.getPackageName() + ".push.notification.id." + pushId;
        int hash = value.hashCode();
        return hash < 0 ? -hash : hash;
    }

    /**
     * Returns null for an empty path, an unavailable file, data that cannot be decoded, or any
     * exception, which is swallowed; callers treat null as "use the default icon".
     */
    private Bitmap loadBitmapFromFile(String imgFilePath) {
        Bitmap ret = null;
        if (TextUtils.isEmpty(imgFilePath)) {
            return ret;
        }
        try {
            if (!FileUtils.isFileAvailable(imgFilePath)) {
                return ret;
            }
            ret = BitmapFactory.decodeFile(imgFilePath);
            if (ret == null || ret.isRecycled()) {
                ret = null;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Looks the drawable up by name in the application's package; if that yields 0 or throws, it
     * uses the app's launcher icon from PackageManager, and returns 0 only when both fail.
     */
    private int getDrawableId(String idName) {
        if (context == null) {
            return 0;
        }
        String packageName = context.getApplicationContext().getPackageName();
        int id;
        try {
            id = context.getResources().getIdentifier(idName, "drawable", packageName);
        } catch (Exception e) {
            Logger.error(TAG, e);
            id = 0;
        } catch (Error e) {
            Logger.error(TAG, e);
            id = 0;
        }
        Logger.debug(TAG, "icon: " + idName + ", id: " + id);
        if (id == 0) {
            // 找不到指定图标时使用应用图标
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo.applicationInfo.icon > 0) {
                    id = packageInfo.applicationInfo.icon;
                }
                Logger.debug(TAG, "pkg: " + packageName + ",applicationInfo.icon, id: " + id);
            } catch (Exception e) {
                Logger.error(TAG, e);
            } catch (Error e) {
                Logger.error(TAG, e);
            }
        }
        return id;
    }


    private int getViewId(String idName) {
        return getResourceId(idName, "id");
    }

    private int getLayoutId(String idName) {
        return getResourceId(idName, "layout");
    }

    /**
     * Returns 0 when the context is null, the name is not found, or the lookup throws; unlike
     * getDrawableId it has no fallback, so callers check for 0.
     */
    private int getResourceId(String idName, String typeDef) {
        int id = 0;
        if (context == null) {
            Logger.debug(TAG, "mContext is emtpy.");
            return 0;
        }
        // Initialised so the debug log still has a value when getPackageName throws before
        // assignment.
        String packageName = "";
        try {
            packageName = context.getApplicationContext().getPackageName();
            id = context.getResources().getIdentifier(idName, typeDef, packageName);
        } catch (Exception e) {
            Logger.error(TAG, e);
        } catch (Error e) {
            Logger.error(TAG, e);
        }
        Logger.debug(TAG, "packname:" + packageName + ",idName: " + idName + ",typeDef:" + typeDef + ", id: " + id);
        return id;
    }

    private Context context;

    /**
     * Builds an explicit broadcast to QPushMessageReceiver with the clicked action; the extras
     * carry a PushMessageModel holding the id and content, plus the push id, web URL and package
     * name for the receiver to act on.
     */
    private Intent createOpenIntent(PushContentEntity pushContentEntity) {
        if (pushContentEntity == null) {
            return null;
        }
        Intent openIntent = new Intent(context, QPushMessageReceiver.class);
        openIntent.setAction(QPushMessageReceiver.KEY_NOTIFICATION_CLICKED);
        PushMessageModel msgModel = new PushMessageModel();
        msgModel.messageId = pushContentEntity.getId();
        msgModel.content = pushContentEntity.getContent();
        openIntent.putExtra("key_message", msgModel);

        openIntent.putExtra("pushid", pushContentEntity.getId());
        openIntent.putExtra("push.webview.url", pushContentEntity.getWebUrl());
        // packageName
        openIntent.putExtra("push.notification.pkg.pname", context.getPackageName());
        return openIntent;
    }

    private PowerManager.WakeLock wakeLock = null;

    /**
     * The lock is created once and reused until releaseWakeLock clears it; FULL_WAKE_LOCK with
     * ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit briefly after
     * release.
     */
    public void acquireWakeLock(long lockTimeout, Context context) {
        if (context == null) {
            return;
        }
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
        }
        // The timed acquire releases itself after lockTimeout even if releaseWakeLock never runs.
        wakeLock.acquire(lockTimeout);
    }

    public void releaseWakeLock() {
        Logger.info(TAG, " ---------------------------------取消点亮");
        // If the timeout has already released the lock, isHeld is false, so the lock object is
        // kept and reused by the next acquire.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

}
