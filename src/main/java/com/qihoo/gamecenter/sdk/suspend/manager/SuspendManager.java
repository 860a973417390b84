/*
 * Drives the floating icon and menu shown over the host activity. init stores the context and
 * activity, starts the icon-URL fetch and the manifest check, initialises SuspendDataManager
 * off-thread, then requests menu info on the init caller's thread. When that info arrives it
 * creates the icon callback, queues a show message and registers the login receiver. A show passes
 * through handler message 1, a debounced 3-second delay, loadFloatConfig, and finally
 * showGameUnionUi. The static flags and list are shared across instances, while the per-object
 * destroyed flag turns late callbacks into no-ops after destroy().
 */
package com.qihoo.gamecenter.sdk.suspend.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.stat.StatHelper;
import com.qihoo.gamecenter.sdk.common.stat.StatKeys;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.CompetitionBulletinCache;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.CompetitionBulletinLoader;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.CompetitionBulletinManager;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.CompetitionBulletinWindow;
import com.qihoo.gamecenter.sdk.support.utils.LoginNotifier;
import com.qihoo.gamecenter.sdk.suspend.data.local.SuspendDataManager;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatConfig;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatWindowMenu;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatingIconCallbackImpl;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.FloatingIconListener;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.FloatingIconManager;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.OnMenuConfReadyListener;
import com.qihoo.gamecenter.sdk.suspend.launcher.SuspendLauncher;
import com.qihoo.gamecenter.sdk.suspend.personal.ReceiverHelper;
import com.qihoo.gamecenter.sdk.suspend.util.QLog;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton. Its static fields outlive destroy(), which only drops the instance
 * reference.
 */
@SuppressWarnings("rawtypes")
public class SuspendManager {

    private Context appContext = null;

    private Activity activity = null;

    private static Set packageSetA = new HashSet();

    private static Set packageSetB = new HashSet();

    private static SuspendManager instance = null;

    /**
     * Set by showFloatDelayed before its delay and cleared by hideFloat; showGameUnionUi shows
     * nothing while it is false.
     */
    private static boolean floatShown = false;

    private static boolean enabled = false;

    /**
     * Menu items delivered by onMenuConfReady. hideFloat clears and nulls it, and showGameUnionUi
     * requires it to be non-empty.
     */
    private static List floatList = null;

    /**
     * Debounces show requests so that at most one delayed loadFloatConfig is pending at a time.
     */
    private static boolean showScheduled = false;

    /**
     * Created with no Looper argument, so it binds to the thread that first constructs the
     * singleton, and that thread needs a Looper. Message codes: 1 shows after a delay, 2 hides, 3
     * reloads the menu, 4 goes to onRunGame. Exceptions and Errors are caught so a failing message
     * does not escape handleMessage.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    case 1:
                        QLog.log("QAppCheck", "receive  ON_SHOW_FLOAT_MSG");
                        // 登录成功 后 进行显示
                        SuspendManager.this.showFloatDelayed((FloatConf) message.obj);
                        break;
                    case 2:
                        QLog.log("QAppCheck", "ON_HIDE_FLOAT_MSG");
                        SuspendManager.this.hideFloat();
                        break;
                    case 3:
                        QLog.log("QAppCheck", "RELOAD_FLOAT_MENU_ITEM_CONF");
                        SuspendManager.this.reloadMenu((FloatConf) message.obj);
                        break;
                    case 4:
                        QLog.log("QAppCheck", "HIDE_UI_WITH_RUN_GAME");
                        SuspendManager.this.onRunGame((FloatConf) message.obj);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                QLog.log("QAppCheck", "ex: " + e.toString());
            } catch (Error e) {
                e.printStackTrace();
                QLog.log("QAppCheck", "err: " + e.toString());
            }
        }
    };

    /**
     * Menu info from the latest onMenuConfReady; its iconUrl is reported in the show statistics.
     */
    private FloatWindowMenu.MenuItemInfo menuInfo = null;

    /**
     * Built in init once menu info has loaded; it stays null until then and is passed to showMenu.
     */
    private FloatingIconCallbackImpl floatWindow = null;

    /**
     * Distinct from the static floatList: it is only written by setFloatList and read by
     * getFloatList.
     */
    private List floatMenuList = null;

    // 未使用标志
    private boolean unusedFlag = true;

    private boolean pendingShow = false;

    private SuspendManager() {
    }

    /**
     * Lazily creates the singleton. After destroy() nulls the reference, the next call builds a
     * fresh manager with a null context and activity until init runs again.
     */
    public static SuspendManager getInstance() {
        if (instance == null) {
            instance = new SuspendManager();
        }
        return instance;
    }

    /**
     * Runs the check on a new thread, because uiHandler is created on the calling thread and that
     * thread must have a Looper. It reads the app's own services, activities and receivers and
     * looks for four component names. The services are searched first, then the activities, then
     * the receivers, and the first match ends the search.
     */
    public void checkManifestConfig() {
        final Handler uiHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errMsg = "";
                try {
                    PackageManager pManager = appContext.getPackageManager();
                    if (pManager != null) {
                        PackageInfo pi = pManager.getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
                        if (pi != null) {
                            ServiceInfo[] serviceInfos = pi.services;
                            ActivityInfo[] activityInfos = pi.activities;
                            ActivityInfo[] receiverInfos = pi.receivers;
                            if (serviceInfos != null && serviceInfos.length > 0) {
                                for (ServiceInfo servInfo : serviceInfos) {
                                    if (servInfo != null) {
                                        if ("com.qihoo.gamecenter.sdk.suspend.remote.QRemoteService".equals(servInfo.name)) {
                                            errMsg = "检测到com.qihoo.gamecenter.sdk.suspend.remote.QRemoteService！";
                                            break;
                                        }
                                        if ("com.qihoo.gamecenter.sdk.suspend.local.QLocalService".equals(servInfo.name)) {
                                            errMsg = "检测到com.qihoo.gamecenter.sdk.suspend.local.QLocalService！";
                                            break;
                                        }
                                    }
                                }
                            }
                            // Activities are checked only when no service matched, so errMsg names
                            // a single component.
                            if (TextUtils.isEmpty(errMsg) && activityInfos != null && activityInfos.length > 0) {
                                for (ActivityInfo activityInfo : activityInfos) {
                                    if (activityInfo != null) {
                                        if ("com.qihoo.gamecenter.sdk.suspend.personal.PersonalActivity".equals(activityInfo.name)) {
                                            errMsg = "检测到com.qihoo.gamecenter.sdk.suspend.personal.PersonalActivity！";
                                            break;
                                        }
                                    }
                                }
                            }
                            if (TextUtils.isEmpty(errMsg) && receiverInfos != null && receiverInfos.length > 0) {
                                for (ActivityInfo activityInfo : receiverInfos) {
                                    if (activityInfo != null) {
                                        if ("com.qihoo.gamecenter.sdk.suspend.local.QBootReceiver".equals(activityInfo.name)) {
                                            errMsg = "检测到com.qihoo.gamecenter.sdk.suspend.local.QBootReceiver！";
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    Logger.error("QAppCheck", "checkManifestCfg error!", t.getLocalizedMessage());
                }
                // On a match it shows a long toast, then throws a RuntimeException from a posted
                // runnable two seconds later. Nothing in this class catches that exception, so it
                // propagates on the uiHandler thread.
                if (!TextUtils.isEmpty(errMsg)) {
                    showConfigError(uiHandler, "SDK配置错误：" + errMsg
                            + "\n" + "需要去掉Manifest中如下组件的相关配置："
                            + "\n" + "com.qihoo.gamecenter.sdk.suspend.remote.QRemoteService"
                            + "\n" + "com.qihoo.gamecenter.sdk.suspend.local.QLocalService"
                            + "\n" + "com.qihoo.gamecenter.sdk.suspend.personal.PersonalActivity"
                            + "\n" + "com.qihoo.gamecenter.sdk.suspend.local.QBootReceiver");
                }
            }
        }).start();
    }

    public String getAppPackageName() {
        return appContext != null ? appContext.getPackageName() : "";
    }

    public List getFloatList() {
        return floatMenuList;
    }

    public FloatWindowMenu.MenuItemInfo getMenuInfo() {
        return menuInfo;
    }

    public String getCurrentPackageName() {
        if (appContext == null) {
            return "";
        }
        return appContext.getPackageName();
    }

    private void onLoginSuccess(Context context) {
        QLog.log("QAppCheck", "loginSuccess");
        sendShowFloatMessage();
        LoginNotifier.notifyLogin();
    }

    /**
     * Wraps the package name and the current millisecond time as a decimal string in a FloatConf,
     * then queues it as message 1, so the show runs on the handler's thread rather than the
     * caller's.
     */
    private void sendShowFloatMessage() {
        Message message = new Message();
        message.what = 1;
        String curTime = "" + System.currentTimeMillis();
        FloatConf floatConf = new FloatConf();
        floatConf.setPackageName(getCurrentPackageName());
        floatConf.setTimestamp(curTime);
        message.obj = floatConf;
        handler.sendMessage(message);
    }

    // 从远程服务 加载 icon url
    protected void loadIconFromServer() {
        if (appContext == null) {
            return;
        }
        // The result is handled in a callback, so appContext is checked again there before it is
        // used.
        IconUrlRequest.requestIconUrl(appContext, new IconUrlRequest.Callback() {
            @Override
            public void onIconUrlLoaded(IconUrlRequest.IconUrlInfo iconUrlInfo) {
                if (appContext == null) {
                    return;
                }
                // A null info or an empty URL leaves the launcher's icon URL unchanged.
                if (iconUrlInfo != null && !TextUtils.isEmpty(iconUrlInfo.iconUrl)) {
                    SuspendLauncher.setIconUrl(appContext, iconUrlInfo.iconUrl);
                }
            }
        });
    }

    /**
     * A null ctx or activity keeps the value from an earlier init.
     */
    public void init(final Context ctx, Activity activity) {
        QLog.log("QAppCheck", " come to QAppCheck init().");
        if (ctx != null) this.appContext = ctx;
        if (activity != null) this.activity = activity;
        // Reset so callbacks started by this init are not ignored by an earlier destroy() on the
        // same object.
        destroyed = false;// 这个参数是标记 销毁
        pendingShow = false;
        loadIconFromServer();
        checkManifestConfig();
        FloatingIconManager.getInstance(this.activity);
        // Clears any icon and static list left over from a previous session before the new menu
        // loads.
        hideFloat();
        final Handler uiHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // SuspendDataManager is initialised off the caller's thread. The menu request is
                // then posted back to the thread that called init.
                SuspendDataManager.init(appContext);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 请求浮标链接，用与 创建 悬浮按钮
                        FloatWindowMenu.requestMenuInfo(ctx, new FloatWindowMenu.Callback() {
                            @Override
                            public void onMenuInfoLoaded(final FloatWindowMenu.MenuItemInfo menuItemInfo) {
                                QLog.log("QAppCheck", "---------------------------4------------------ FloatInfoRequest.asyncHandle:"
                                        + destroyed + "   [FloatInfos:" + (menuItemInfo != null ? menuItemInfo.items.size() : "null") + "]");
                                // If destroy() ran while the request was in flight, this returns
                                // before the receiver is registered, so destroy's unregister is
                                // not undone.
                                if (destroyed) {
                                    return;
                                }
                                // The server config is stored and floatWindow is created before
                                // the show message is queued. The message is only handled later,
                                // so showMenu receives a non-null callback.
                                FloatConfig.getInstance().setServerConfig(menuItemInfo);
                                floatWindow = new FloatingIconCallbackImpl(appContext);
                                sendShowFloatMessage();
                                // 注册登录广播
                                ReceiverHelper.register(appContext, loginReceiver);
                            }
                        });
                    }
                });
            }
        }).start();
        QLog.log("QAppCheck", "---------  init  end -------------.");
    }

    /**
     * A non-empty packagename that differs from this app's package, ignoring case, drops the
     * broadcast; a missing packagename is accepted. The float is shown only when login_success is
     * true and an access token exists. Every accepted broadcast, success or failure, is forwarded
     * to the plugin manager.
     */
    BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            boolean isSucc = intent.getBooleanExtra("login_success", false);
            String packageName = intent.getStringExtra("packagename");
            Logger.debug("QAppCheck", "   sender  pkg:" + packageName);
            if (!TextUtils.isEmpty(packageName)) {
                // Compares against the current singleton, not this object. After destroy() the
                // singleton's package name is "" until init runs.
                if (!packageName.equalsIgnoreCase(SuspendManager.getInstance().getCurrentPackageName())) {
                    Logger.debug("QAppCheck",
                            "broadcast sender pname is not this app's . sender  pkg:",
                            packageName, " , curPkg:" + SuspendManager.getInstance().getCurrentPackageName()
                    );
                    return;
                }
            }
            String token = CookieManager2.getAccessToken();
            if (isSucc && !TextUtils.isEmpty(token)) {
                onLoginSuccess(context);
            }
            Logger.debug("logout_from_apk", "收到receive start:isSucc" + isSucc);
            ApkPluggingManager.getInstance().notifyAllWorkPluginLoginStatusChange(isSucc);// 登出的通知
        }
    };


    /**
     * Calls reloadMenu directly, so the reload runs on the caller's thread without the handler or
     * the 3-second delay.
     */
    public void refreshFloatMenu() {
        String curTime = "" + System.currentTimeMillis();
        FloatConf floatConf = new FloatConf();
        floatConf.setPackageName(getCurrentPackageName());
        floatConf.setTimestamp(curTime);
        reloadMenu(floatConf);
    }

    public boolean isFloatShown() {
        return isFloatShownFlag();
    }

    public boolean isFloatShownFlag() {
        return floatShown;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * While true, showFloatDelayed returns early, so new show requests are ignored.
     */
    public void setEnabled(boolean value) {
        enabled = value;
    }

    private void releaseResources() {

    }

    /**
     * Hides the current icon first, then loads the config asynchronously. On ready, unless this
     * object is destroyed, it stores the items and info and calls showGameUnionUi. That call
     * displays nothing unless floatShown is still true and the list is non-empty.
     */
    public void loadFloatConfig(FloatConf floatConf) {
        QLog.log("QAppCheck", "loadConfFromServer destroyAndHide");
        FloatingIconManager.getInstance(activity).destroyAndHide();
        FloatConfig.getInstance().init(appContext, floatConf, new OnMenuConfReadyListener() {
            @Override
            public void onMenuConfReady(List menuItems, FloatConf floatConf, FloatWindowMenu.MenuItemInfo menuItemInfo) {
                if (SuspendManager.this.destroyed) {
                    return;
                }
                QLog.log("QAppCheck", "loadConfFromServer onMenuConfReady");
                floatList = menuItems;
                menuInfo = menuItemInfo;
                //  显示 游戏 悬浮按钮
                showGameUnionUi(floatConf);
            }
        });
    }


    /**
     * hideFloat runs before instance is nulled, while this object still holds the activity.
     * destroyed is set on this object only, so its pending menu and config callbacks stop. A later
     * getInstance returns a new object.
     */
    public void destroy() {
        hideFloat();
        releaseResources();
        if (appContext != null) {
            ReceiverHelper.unregister(appContext, loginReceiver);
        }
        instance = null;
        destroyed = true;
        CompetitionBulletinManager.getInstance().destroy();
        CompetitionBulletinWindow.getInstance().close();
        CompetitionBulletinLoader.getInstance().cancel(true);
        CompetitionBulletinCache.getInstance().clear();
        if (ApkPluggingManager.getInstance().isPluginCanWork()) {
            ApkPluggingManager.getInstance().doPluggingCommand(1, 31, 19, null);
        }
    }

    /**
     * clear() empties the list object that onMenuConfReady passed in, not just this reference,
     * before the field is nulled.
     */
    public void hideFloat() {
        floatShown = false;
        if (floatList != null) {
            floatList.clear();
        }
        floatList = null;
        QLog.log("QAppCheck", "onMsgHideGameUnionUi destroyAndHide");
        if (activity != null && FloatingIconManager.getInstance(activity) != null) {
            FloatingIconManager.getInstance(activity).destroyAndHide();
        }

    }

    /**
     * Package-private and checked inside the menu-info and config-ready callbacks.
     */
    boolean destroyed = false;

    /**
     * Example: two login broadcasts 1 s apart. The first sets showScheduled and posts; the second
     * only sets floatShown. After 3000 ms a single loadFloatConfig runs with the first FloatConf.
     */
    private void showFloatDelayed(final FloatConf floatConf) {
        if (appContext == null) {
            return;
        }
        if (floatConf == null) {
            return;
        }
        if (isEnabled()) {
            return;
        }
        // This is set before the delay, so a hideFloat during the wait leaves showGameUnionUi with
        // nothing to show. The config still reloads.
        floatShown = true;
        if (!showScheduled) {
            showScheduled = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFloatConfig(floatConf);
                    // Reset right after the asynchronous load starts, so a later request can
                    // schedule another delayed show.
                    showScheduled = false;
                    pendingShow = true;
                }
            }, 3000L);
        }
    }

    /**
     * Unlike showFloatDelayed, this skips the enabled check and does not set floatShown. It
     * re-displays the float only if it is already marked shown.
     */
    private void reloadMenu(FloatConf floatConf) {
        if (appContext == null) {
            return;
        }
        loadFloatConfig(floatConf);
    }

    public void setFloatList(List floatMenuList) {
        this.floatMenuList = floatMenuList;
    }


    /**
     * Both runnables run on uiHandler's thread. The throw happens two seconds after the toast is
     * shown.
     */
    private void showConfigError(final Handler uiHandler, final String errMsg) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(appContext, errMsg, Toast.LENGTH_LONG, 0);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(errMsg);
                    }
                }, 2000L);
            }
        });
    }

    public void setFloatIconVisible(boolean visible) {
        if (activity == null) {
            return;
        }
        FloatingIconManager.getInstance(activity).setVisible(visible);
    }

    /**
     * The float is shown only when it is marked shown, a context exists and the static list has at
     * least one item. A separate "more" entry is passed alongside the list. The statistics use the
     * menu icon URL, or "" when menuInfo is null.
     */
    public void showGameUnionUi(FloatConf floatConf) {
        QLog.log("QAppCheck", "showGameUnionUi");
        if (!isFloatShownFlag()) {
            return;
        }
        if (!isFloatShown()) {
            return;
        }
        if (appContext == null) {
            return;
        }
        if (floatList == null || floatList.size() <= 0) {
            return;
        }
        final FloatingIconListener.MenuData item = new FloatingIconListener.MenuData();
        item.title = "更多";
        item.isMoreItem = true;
        try {
            FloatingIconManager.getInstance(activity)
                    .showMenu(floatList, item, floatWindow, menuInfo);
            if (appContext != null) {
                HashMap paramMap = new HashMap();
                paramMap.put("iconurl", menuInfo != null ? menuInfo.iconUrl : "");
                StatHelper.onEvent(appContext, "360sdk_support_base_floaticon_show", paramMap);
                StatHelper.onEvent(appContext, StatKeys.FLOAT_ICON_SHOW, paramMap);

                // 富媒体数据统计- 基础浮标
                HashMap totalMap = new HashMap();
                totalMap.put("from", "base_icon");
                // This total-count event is sent with the activity as its context, unlike the two
                // events above.
                StatHelper.onEvent(activity, "360sdk_support_floaticon_show_total", totalMap);
            }
        } catch (Throwable t) {
            ToastUtil.show(appContext, "由于activity初始化未完成，导致浮窗无法显示!");
        }
    }

    //--------------------- 添加 更换 iconUrl
    public void setIconUrl(String inUrl) {
        if (activity != null) {
            FloatingIconManager.getInstance(activity).setIconUrl(inUrl);
        }
    }

    /** The ball's red dots follow LocalService's message flags. */
    public void refreshRedDots() {
        if (activity != null) {
            FloatingIconManager.getInstance(activity).refreshRedDots();
        }
    }

    private void onRunGame(FloatConf floatConf) {
    }
}
