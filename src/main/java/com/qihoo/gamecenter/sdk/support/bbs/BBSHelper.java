/*
 * Opens the forum, either inside the SDK container activity through startWapBbs or in an external
 * browser through openBbs. openBbs shows a shared progress dialog and fetches user info to get an
 * rd token. If a forum URL is configured it uses that; otherwise it asks QueryForumTask for one,
 * and it builds a login URL from the result. Any failure along the way falls back to a fixed
 * app-key URL. openInBrowser owns dismissing the dialog. tryOpenUrl tries the plugin first, then
 * picks a browser from the resolved ACTION_VIEW handlers.
 */
package com.qihoo.gamecenter.sdk.support.bbs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ResultFactory;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.common.translator.UrlTranslator;
import com.qihoo.gamecenter.sdk.common.stat.StatHelper;
import com.qihoo.gamecenter.sdk.common.task.GetUserInfoTask;
import com.qihoo.gamecenter.sdk.common.task.ResultListener2;
import com.qihoo.gamecenter.sdk.support.bbs.task.QueryForumTask;
import com.qihoo.gamecenter.sdk.support.component.ComponentDialog;
import com.qihoo.gamecenter.sdk.support.config.BbsConfig;
import com.qihoo.gamecenter.sdk.support.gameunionplugin.GameUnionPluginHelper;
import com.qihoo.gamecenter.sdk.support.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**<br>介绍：论坛模块相关接口的辅助类, 该类中的方法可对外提供支持。
 */
public class BBSHelper {

    /**介绍：启用WapBBS<br>
     * @param activity 上下文
     * @param pageUrl 页面url
     * @param refer 来源
     */
    public static void startWapBbs(Context activity, Intent intent, String pageUrl, String refer) {
        // A null callback means no callback id or must_execute_callback extra is attached.
        BBSHelper.startWapBbsWithCallback(activity, intent, pageUrl, refer, null);
    }

    /**
     * Empty pageUrl or refer values are left out of the bundle rather than stored as empty
     * strings.
     */
    public static void startWapBbsWithCallback(Context activity, Intent intent, String pageUrl, String refer, IDispatcherCallback callback){
        Bundle extras = new Bundle();
        extras.putInt("function_code", 2049);
        if (!TextUtils.isEmpty(pageUrl)) {
            extras.putString("page_url", pageUrl);
        }
        if (!TextUtils.isEmpty(refer)) {
            extras.putString("page_from", refer);
        }

        // Works on a clone so the caller's intent does not get these extras, the class name or the
        // new-task flag.
        intent = (Intent)intent.clone();
        intent.putExtras(extras);
        intent.setClassName(activity, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
        // The flag lets startActivity work when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("is_in_sdk_call", true);
        if (callback != null) {
            intent.putExtra("callback_id", com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager.put(callback));
            intent.putExtra("must_execute_callback", true);
        }

        activity.startActivity(intent);
        // Logs screen_orientation from the caller's extras, reading true when it was never set.
        LogUtils.debug("BBSHelper", "startWapBBS IS_LANDSCAPE=", intent.getBooleanExtra("screen_orientation", true));
    }

    /** 跳转到论坛 */
    public static void openBbs(final Context context, final Runnable action) {
        // The dialog is shown before the user-info request starts, and its callback runs the
        // optional action.
        ComponentDialog.INSTANCE.show(context, "正在打开论坛...", true).setCallback(new ComponentDialog.DialogCallback() {
            @Override
            public void onResult(boolean confirm) {
                if (action != null) {
                    action.run();
                }
            }
        });

        new GetUserInfoTask(context).execute(new ResultListener2() {
            @Override
            public void onResult(String response,final Context ctx) {
                LogUtils.debug("BBSHelper", "Quit to BBS, GetUserInfo=>", response);

                try {
                    JSONObject json = new JSONObject(response);
                    int result = json.optInt("error_code", -1);

                    // The token is used only when error_code is 0, the nested content has errno 0
                    // and data parses. A missing field reads as -1 through optInt. That value, or
                    // a JSONException, falls through to the fallback URL below.
                    if (result == 0) {
                        JSONObject content = new JSONObject(json.optString("content"));
                        int errno = content.optInt("errno", -1);
                        if (errno == 0) {
                            JSONObject data = new JSONObject(content.optString("data"));
                            String rd = data.optString("rd");
                            // Returning here skips the fallback, so only one of the two paths ever
                            // opens a page.
                            queryForumAndOpen(ctx, rd, action);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.warn("BBSHelper", e.toString());
                }
                // The fallback URL carries only the app key and no login token.
                openInBrowser(ctx, String.format("https://mgame.gamecenter.example/internal/mobile_go?type=forum&app_key=%1$s", NetworkUtils.getAppKey(ctx)),"暂不可用，请稍后再试~");
            }
        });
    }

    private static void queryForumAndOpen(final Context context, final String rd, final Runnable action) {
        // A configured forum URL skips the QueryForumTask network round trip.
        if (!TextUtils.isEmpty(BbsConfig.getForumUrl(context))) {
            openInBrowser(context, buildBrowserLoginUrl(context, BbsConfig.getForumUrl(context), rd),"暂不可用，请稍后再试~");
            return;
        }

        new QueryForumTask(context,null).execute(new ResultListener2() {
            @Override
            public void onResult(String response, Context context) {
                LogUtils.debug("BBSHelper", "Quit to BBS, QueryForumTask=>", response);

                JSONObject data = null;
                // If the response or its content string does not parse, data stays null and the
                // fallback URL is used.
                JSONObject json = ResultFactory.parseJson(response);
                if (json != null) {
                    data = ResultFactory.parseJson(json.optString("content"));
                }

                if (data != null) {
                    openInBrowser(context, buildBrowserLoginUrl(context, data.optString("forum_url"), rd),"暂不可用，请稍后再试~");
                } else {
                    openInBrowser(context, String.format("https://mgame.gamecenter.example/internal/mobile_go?type=forum&app_key=%1$s", NetworkUtils.getAppKey(context)),"暂不可用，请稍后再试~");
                }
            }
        });
    }

    /**
     * Whether it succeeds or fails, this always dismisses the dialog that openBbs showed.
     */
    private static void openInBrowser(Context context, String url, String errMsg) {
        // Preferred browsers are tried in the order listed.
        boolean success = tryOpenUrl(context, url, "com.qihoo.browser", "com.UCMobile", "com.android.chrome", "com.android.browser");
        if (success) {
            ComponentDialog.INSTANCE.dismiss(true);
        } else {
            ToastUtil.show(context, errMsg);
            // Dismissal is posted to the context's main looper, so it runs on the UI thread
            // whatever thread called this. It waits 2000 ms after the message is shown.
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ComponentDialog.INSTANCE.dismiss(true);
                }
            }, 2000);
        }
    }

    /**
     * Returns true once some component has been asked to open the URL, and false when nothing
     * could take it.
     */
    public static boolean tryOpenUrl(Context context, final String url,final String... preferPackages) {
        LogUtils.debug("BBSHelper", "[openUrl] url=", url);

        // The plugin is tried before the URL is validated. When it succeeds, the call is recorded
        // as a stat event tagged quit_view and no browser is launched.
        if (GameUnionPluginHelper.openUrl(context, url)) {
            HashMap<String, Object> tracker = new HashMap<String, Object>();
            tracker.put("url", url);
            tracker.put("from", "quit_view");
            StatHelper.onEvent(context, "360sdk_support_gameunion_plugin_call", tracker);
            return true;
        }

        // Only http and https URLs go on to a browser; a null context or an empty URL returns
        // false.
        if (context == null || TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            LogUtils.debug("BBSHelper", "OpenURL=>", url);
            return false;
        }

        String from = "tuichu";
        String temp = url;
        if (temp.indexOf("?") == -1) {
            temp += "?bbsfrom=" + from;
        } else if (temp.indexOf("?") == temp.length() - 1) {
            temp += "bbsfrom=" + from;
        } else {
            temp += "&bbsfrom=" + from;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(temp));

        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        List<String> packages = new ArrayList<String>();
        // With no activity able to view the URL, the user is told no browser was found and false
        // is returned.
        if (list == null || list.isEmpty()) {
            ToastUtil.show(context, "找不到浏览器，无法打开论坛~~");
            return false;
        }

        for (ResolveInfo ri : list) {
            packages.add(ri.activityInfo.packageName);
        }

        // The first preferred package that is among the resolved handlers wins, and the intent is
        // pinned to it.
        if (preferPackages != null) {
            for (String pckName : preferPackages) {
                if (packages.contains(pckName)) {
                    intent.setPackage(pckName);
                    context.startActivity(intent);
                    return true;
                }
            }
        }

        // Otherwise the first resolved handler's package is used, so the system chooser is never
        // shown.
        intent.setPackage(packages.get(0));
        context.startActivity(intent);
        return true;
    }

    /** 构造浏览器免登陆连接
     * @param context 上下文
     * @param destUrl 目标跳转URL
     * @param rd 令牌
     * @return url
     */
    public static String buildBrowserLoginUrl(Context context, String destUrl, String rd) {
        // The destination URL and rd token are handed to UrlTranslator together with the app
        // secret from NetworkUtils, and the resulting URL is returned unchanged.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("destUrl", destUrl);
        params.put("rd", rd);
        params.put("method", "CommonAccount.loginToBrowser");

        return UrlTranslator.buildUrl(params, NetworkUtils.getSecret(context), null, true);
    }

}
