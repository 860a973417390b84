/*
 * Turns floating-icon events and menu clicks into statistics events and screen launches.
 * onIconEvent reports which menu items were shown, selecting them by event id. onMenuItemClick
 * checks the clicked item and records it in currentItem. It then logs click events and dispatches
 * on the item's tag to the personal screen, the live screen, the wallet, a bulletin, or a generic
 * activity launch. currentItem is shared state that openActivity, openWukong and the login
 * callbacks read later, so a click must set it before those methods run.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.common.stat.StatHelper;
import com.qihoo.gamecenter.sdk.common.stat.StatKeys;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.login.plugin.LoginDispatcher;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.CompetitionBulletinManager;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.suspend.util.QLog;
import com.qihoo.gamecenter.sdk.suspend.util.SuspendStatistics;
import com.qihoo.gamecenter.sdk.suspend.manager.LocalService;
import com.qihoo.gamecenter.sdk.suspend.manager.SuspendManager;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.FloatingIconListener;
import com.qihoo.gamecenter.sdk.suspend.launcher.SuspendLauncher;
import com.qihoo.gamecenter.sdk.suspend.menu.model.MenuItem;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingIconCallbackImpl implements FloatingIconListener {

    /**
     * Supplies every statistics call, the network check, the toast and all activity launches;
     * nearly every method dereferences it, and only onMenuItemClick, openWukong and openWallet
     * check it for null.
     */
    private final Context context;

    public FloatingIconCallbackImpl(Context context) {
        this.context = context;
    }

    /**
     * The event id picks which floating-list items count as shown. With 7 items, id 1 reports
     * indices 0 to 3 and id 4 reports indices 4 to 6. With 5 items, id 1 reports all five and id 4
     * reports nothing. A null or empty list reports nothing for any id.
     */
    @Override
    public void onIconEvent(int item_id) {
        if (1 == item_id) {
            List<MenuItem> mList = SuspendManager.getInstance().getFloatList();
            Logger.debug("GameUnionFloatingIconCallbackImpl", "mList is null : ", mList == null);
            if (mList != null && mList.size() > 0) {
                int count = mList.size();
                // with more than five items only the first four are reported here
                if (count > 5) {
                    count = 4;
                }
                for (int i = 0; i < count; i++) {
                    MenuItem item = mList.get(i);
                    SuspendStatistics.report("360FloatSdk_show_after_click_" + item.getTag(), item.getPackageName(), context);
                }
            }
        } else if (4 == item_id) {
            // Id 4 covers the overflow items that id 1 leaves out once the list has more than five
            // entries.
            List<MenuItem> mList = SuspendManager.getInstance().getFloatList();
            if (mList != null && mList.size() > 0) {
                int count = mList.size();
                // Five or fewer items were already reported in full by id 1, so there is no
                // overflow to report.
                if (count <= 5) {
                    return;
                }
                for (int i = 4; i < count; i++) {
                    MenuItem item = mList.get(i);
                    SuspendStatistics.report("360FloatSdk_show_after_click_" + item.getTag(), item.getPackageName(), context);
                }
            }
        } else if (5 == item_id) {
            // Id 5 records that the menu opened, with the menu's icon url or an empty string when
            // no menu info exists. It then records one pair of events for each list item.
            FloatWindowMenu.MenuItemInfo menuInfo = SuspendManager.getInstance().getMenuInfo();
            String url = "";
            if (menuInfo != null) {
                url = menuInfo.iconUrl;
            }
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("iconurl", url);
            StatHelper.onEvent(context, "360sdk_support_base_floaticon_menu_show", hashMap);
            StatHelper.onEvent(context, StatKeys.FLOATICON_MENU_SHOW, hashMap);
            HashMap<String, String> stringHashMap = new HashMap<String, String>();
            stringHashMap.put("from", "base_icon");
            // The "from" value tags this click total as coming from the base icon rather than from
            // a menu item.
            StatHelper.onEvent(context, "360sdk_support_floaticon_click_total", stringHashMap);
            List<MenuItem> mList = SuspendManager.getInstance().getFloatList();
            if (mList != null && mList.size() > 0) {
                int size = mList.size();
                Logger.debug("GameUnionFloatingIconCallbackImpl", "mList size : " + size);
                for (int i = 0; i < size; i++) {
                    MenuItem item = mList.get(i);
                    String iconUrl = "";
                    String itemUrl = "";
                    if (item != null) {
                        iconUrl = item.getIconUrl();
                        itemUrl = item.getUrl();
                    }
                    HashMap<String, String> itemParams = new HashMap<String, String>();
                    itemParams.put("iconurl", iconUrl);
                    itemParams.put("url", itemUrl);
                    // Each item produces a tag-specific event and a shared total event, both
                    // carrying the same icon and target urls.
                    StatHelper.onEvent(context, "360sdk_support_base_floaticon_show_menu_item_" +
                            item.getTag(), itemParams);
                    StatHelper.onEvent(context, "360sdk_support_base_floaticon_show_menu_item_total", itemParams);
                }
            }
        }
    }

    /**
     * Set on every accepted click and never cleared. The login callbacks read it only when they
     * run, so they act on whatever item was clicked most recently by then.
     */
    private MenuItem currentItem;

    /**
     * Ignores clicks when the context or data is missing, or when the payload is not a MenuItem.
     * Items tagged "float_setting" pass those checks but produce no statistics and no launch.
     */
    @Override
    public void onMenuItemClick(FloatingIconListener.MenuData data) {
        if (context == null || data == null) {
            return;
        }
        if (data.objParam == null || !(data.objParam instanceof MenuItem)) {
            QLog.debug("GameUnionFloatingIconCallbackImpl", "menuData.objParam " +
                    "  is null or not the instance of CurrgameConfigEntity!!");
            return;
        }
        currentItem = (MenuItem) data.objParam;

        // Network state is read once, before the tag checks, and only matters for non-setting
        // items.
        boolean isOnline = NetworkUtils.isNetworkAvailable(context);
        if (!"float_setting".equals(currentItem.getTag())) {
            // Items whose tag ends in "alarm_clock" still work offline; every other item stops
            // here with a short toast at the bottom. String.valueOf turns a null tag into "null",
            // so endsWith does not fail on a null tag.
            if (!isOnline && !String.valueOf(currentItem.getTag()).endsWith("alarm_clock")) {
                ToastUtil.show(context, "网络环境不通，请检查后重试", Toast.LENGTH_SHORT, Gravity.BOTTOM);
                return;
            }
            String iconUrl = "";
            String url = "";
            if (currentItem != null) {
                iconUrl = currentItem.getIconUrl();
                url = currentItem.getUrl();
            }
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("iconurl", iconUrl);
            hashMap.put("url", url);
            StatHelper.onEvent(context, "360sdk_support_base_floaticon_click_menu_item_" +
                    currentItem.getTag(), hashMap);
            HashMap<String, String> totalParams = new HashMap<String, String>();
            totalParams.put("from", currentItem.getTag());
            totalParams.put("iconurl", iconUrl);
            StatHelper.onEvent(context, "360sdk_support_base_floaticon_click_menu_item_total", totalParams);

            // Tag dispatch: "float_personal" and "float_wallet" must match exactly, while
            // "float_live" and "float_activity" match ignoring case. Any unrecognised tag falls
            // through to a generic openActivity launch driven by the item's own package, component
            // and activity name.
            if ("float_personal".equals(currentItem.getTag())) {
                try {
                    SuspendLauncher.openPersonal(context, currentItem.getPackageName(), false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            else if (("float_live").compareToIgnoreCase(currentItem.getTag()) == 0) {
                openWukong();
            } else if ("float_wallet".equals(currentItem.getTag())) {
                loginAndOpenWallet();
            } else if ("float_board".equals(currentItem.getTag())) {
                CompetitionBulletinManager.getInstance().show(context, "fuchuang");

            } else if (("float_activity").compareToIgnoreCase(currentItem.getTag()) == 0) {
                loginAndOpenActivity();
                // This login-entrance event is recorded on every activity click, even when the
                // user is already logged in and no login screen is shown.
                HashMap<String, String> login_map = new HashMap<String, String>();
                login_map.put("ent_source", "浮窗调用登录-活动");
                StatHelper.onEvent(context, "360sdk_login_entrance", login_map);

            } else {
                openActivity();
            }

            // Runs after every branch of the dispatch, so each non-setting click that passed the
            // network check is reported once more under its tag.
            SuspendStatistics.report("360FloatSdk_click_" + currentItem.getTag(), currentItem.getPackageName(), context);
        }
    }

    /**
     * When logged in, the wallet opens at once. Otherwise the login flow runs first, with the
     * current orientation passed as a landscape flag.
     */
    void loginAndOpenWallet() {
        if (!isLoggedIn()) {
            Intent intent = new Intent();
            intent.putExtra("function_code", LoginDispatcher.LOGIN);
            intent.putExtra("screen_orientation", context.getResources().
                    getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            intent.putExtra("is_in_sdk_call", true);
            GuideFlagUtil.dispatch(context, intent, new IDispatcherCallback() {

                @Override
                public void onFinished(String data) {
                    try {
                        // Login state is checked again after the flow finishes, so a cancelled or
                        // failed login never opens the wallet. Any throwable is caught here so it
                        // cannot escape into the login flow's callback.
                        if (isLoggedIn()) {
                            openWallet();
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
        } else {
            openWallet();
        }
    }

    /**
     * Same login-first pattern as loginAndOpenWallet, ending in openActivity for currentItem.
     */
    void loginAndOpenActivity() {
        if (!isLoggedIn()) {
            Intent intent = new Intent();
            intent.putExtra("function_code", LoginDispatcher.LOGIN);
            intent.putExtra("screen_orientation", context.getResources().
                    getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            intent.putExtra("is_in_sdk_call", true);
            GuideFlagUtil.dispatch(context, intent, new IDispatcherCallback() {

                @Override
                public void onFinished(String data) {
                    try {
                        if (isLoggedIn()) {
                            openActivity();
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
        } else {
            openActivity();
        }
    }

    /**
     * Builds the launch JSON from currentItem. For example, params "{"a":1}" in portrait give
     * {"screen_orientation":false,"params":{"a":1}}, and empty params give "params":"". If params
     * is not valid JSON, the exception is caught, no "params" key is written, and the launch still
     * goes ahead.
     */
    void openActivity() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("screen_orientation", context.getResources().
                    getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            Object jo = TextUtils.isEmpty(currentItem.getParams())
                    ? "" : new JSONObject(currentItem.getParams());
            jsonObject.put("params", jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QLog.debug("GameUnionFloatingIconCallbackImpl", "JSON:[" + jsonObject.toString() + "]");
        try {
            // Launch failures, such as a missing target activity, are printed and swallowed so a
            // menu click never crashes the caller.
            startActivityWithParams(
                    currentItem.getPackageName(),
                    currentItem.getComponentPackage(),
                    currentItem.getActivityName(),
                    jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the given activity in a new task and passes the params json and the caller package.
     */
    public void startActivityWithParams(String caller, String componentPackage, String activityName, String paramsJson) {
        // A missing caller, package or activity name ends the call silently, with no log and no
        // launch.
        if (TextUtils.isEmpty(caller)
                || TextUtils.isEmpty(componentPackage)
                || TextUtils.isEmpty(activityName)) {
            return;
        }
        QLog.debug("GameUnionFloatingIconCallbackImpl", "packgename:[" + caller + "] "
                + ".activityName:[" + activityName + "] ."
                + " paramJson:[" + paramsJson + "]");
        Intent fuchuangIntent = new Intent();
        // The context may not be an Activity, and Android requires a new task when starting an
        // activity from a non-Activity context.
        fuchuangIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fuchuangIntent.putExtra("params", paramsJson);
        fuchuangIntent.putExtra("pkg_name", caller);
        // The receiving activity also gets the caller package and the local service's version tag
        // alongside the params JSON.
        fuchuangIntent.putExtra("pkg_qt", LocalService.getInstance(context).getVersionTag());
        fuchuangIntent.setComponent(new ComponentName(componentPackage, activityName));
        context.startActivity(fuchuangIntent);
    }

    /**
     * A session counts as logged in only when the avatar, access token and user name from
     * CookieManager2 are all non-empty; missing any one of them means logged out.
     */
    protected boolean isLoggedIn() {
        String avatar = CookieManager2.getAvatar();
        String token = CookieManager2.getAccessToken();
        String username = CookieManager2.getUserName();
        if (TextUtils.isEmpty(avatar)
                || TextUtils.isEmpty(token)
                || TextUtils.isEmpty(username)) {
            return false;
        }
        return true;
    }

    protected void openWukong() {
        if (context == null) {
            return;
        }
        // The item's url field is used as the room id here; it only feeds the statistics event and
        // the debug log, not the launch itself.
        String roomId = currentItem.getUrl();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("from", "GameUnionFloatingIconCallbackImpl");
        hashMap.put("roomid", roomId);
        StatHelper.onEvent(context, "360sdk_wukong_homepage_show", hashMap);
        QLog.debug("GameUnionFloatingIconCallbackImpl", "[openWukong] roomId=" + roomId);
        SuspendLauncher.openLive(context, currentItem.getPackageName(), false);
        // The live screen is opened first, and then the launcher state is set to true.
        SuspendLauncher.updateState(context, true);
    }

    /**
     * Opens the wallet screen, which sits in the host app's own package rather than in the item's
     * package, with a fixed nested params object. It records a "from"/"wallet" statistics event
     * first, under the same event key openWukong uses.
     */
    protected void openWallet() {
        if (context == null) {
            QLog.debug("GameUnionFloatingIconCallbackImpl", "ivalided context. ");
            return;
        }
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("from", "GameUnionFloatingIconCallbackImpl");
        hashMap.put("wallet", "wallet");
        StatHelper.onEvent(context, "360sdk_wukong_homepage_show", hashMap);
        JSONObject jsonObject = null;
        try {
            try {
                JSONObject jo = new JSONObject();
                // The inner object carries function code 1030 with empty url, app name and sms
                // fields; the orientation flag goes in the outer object.
                jo.put("function_code", 1030);
                jo.put("url", "");
                jo.put("app_name", "");
                jo.put("sms", "");
                jsonObject = new JSONObject();
                jsonObject.put("screen_orientation", context.getResources().
                        getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                jsonObject.put("params", jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            QLog.debug("GameUnionFloatingIconCallbackImpl", "JSON:[" + jsonObject.toString() + "]");
            String paramJson = jsonObject.toString();
            QLog.debug("GameUnionFloatingIconCallbackImpl", " paramJson:[" + paramJson + "]");
            Intent fuchuangIntent = new Intent();
            fuchuangIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fuchuangIntent.putExtra("params", paramJson);
            fuchuangIntent.setComponent(new ComponentName(context.getPackageName(),
                    "com.qihoo.gamecenter.sdk.activity.ContainerActivity"));
            context.startActivity(fuchuangIntent);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
