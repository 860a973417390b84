/*
 * Routes SDK function codes to the pages, executors and sub-dispatchers that serve them.
 * startOutSDK handles launches that arrive in a host activity, and execute2 handles calls that run
 * without a page. Both check SDK readiness and login state first. Both then send codes with bit
 * 0x100 to the login dispatcher and codes with bit 0x400 to the pay dispatcher, and map the
 * remaining codes through a switch. Static fields shared by every instance remember the last
 * accepted launch, so a repeated launch of a page that is still open is closed rather than
 * stacked.
 */
package com.qihoo.gamecenter.sdk.social.callback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.qihoo.antiaddiction.AntiAddiction;
import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.common.ErrorFormat;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.SwitchUtil;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.stat.StatKeys;
import com.qihoo.gamecenter.sdk.login.plugin.LoginDispatcher;
import com.qihoo.gamecenter.sdk.login.plugin.modules.LoginEntryPage;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;
import com.qihoo.gamecenter.sdk.login.plugin.realname.RealNameUtils;
import com.qihoo.gamecenter.sdk.pay.modules.Pay;
import com.qihoo.gamecenter.sdk.social.callback.pay.PayDispatcher;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;
import com.qihoo.gamecenter.sdk.social.callback.util.SocialConfig;
import com.qihoo.gamecenter.sdk.support.config.BbsConfig;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.BulletinDetailPage;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.BulletinPage;
import com.qihoo.gamecenter.sdk.support.gameunionplugin.GameUnionPage;
import com.qihoo.gamecenter.sdk.support.page.CommonPage;
import com.qihoo.gamecenter.sdk.support.page.MessagePage;
import com.qihoo.gamecenter.sdk.support.page.NoticePage;
import com.qihoo.gamecenter.sdk.support.page.WebPage;
import com.qihoo.gamecenter.sdk.support.share3rd.ShareExecutor;
import com.qihoo.gamecenter.sdk.support.share3rd.ShareListener;
import com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo.WeiboShareListener;
import com.qihoo.gamecenter.sdk.support.systemmessage.SystemMessageManager;
import com.qihoo.gamecenter.sdk.suspend.personal.PersonalPage;
import com.qihoo.gamecenter.sdk.suspend.setting.SettingDialogLayer;
import com.qihoo.gamecenter.sdk.suspend.setting.SettingLayer;

import java.lang.ref.WeakReference;

/**
 * Implements both entry points of Dispatcher and keeps only the two sub-dispatchers as instance
 * state; duplicate-launch state is static.
 */
public class SocialDispatcher implements Dispatcher {
    private static final String TAG = "DispatcherSocial";
    private Dispatcher loginDispatcher = null;
    private Dispatcher payDispatcher = null;


    /**
     * Always creates the login dispatcher. The pay dispatcher exists only when
     * SocialConfig.payEnabled is set; without it, codes with the 0x400 bit skip the pay branch and
     * fall into the page switch.
     */
    public SocialDispatcher() {
        loginDispatcher = new LoginDispatcher();
        if (SocialConfig.payEnabled) {
            payDispatcher = PayDispatcher.create();
        }
    }

    /**
     * Weak reference to the host activity of the last accepted page launch, so this static field
     * does not keep a closed activity in memory. It is also the lock for the duplicate check.
     */
    @SuppressWarnings("rawtypes")
    private static WeakReference activityRef = new WeakReference(null);
    /**
     * Code of the last accepted launch, starting at 0; pay launches also write it.
     */
    private static int lastFunctionCode = 0;
    /**
     * Orientation at the last accepted launch; a repeat in a different orientation is allowed to
     * open.
     */
    private static int lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
    /**
     * page_url of the last accepted 2049 launch; it is written only for that code.
     */
    private static String lastPageUrl = "";

    @Override
    public void startOutSDK(ActivityControl control, int functionCode, Intent intent) {
        DebugLog.log(TAG, "startOutSDK() called, functionCode is ", functionCode);
        DebugLog.log(TAG, "startOutSDK() called, param is ", intent.getExtras());

        // The casts here and below assume control is both a Context and an Activity, and on login
        // failure also a CallbackActivity.
        Context context = (Context)control;

        // 重要：如果SDK验证没有通过，则停止执行
		if (!com.qihoo.gamecenter.sdk.common.check.SdkChecker.isReady(context)) {
			((Activity)control).finish();
			return ;
		}
		
        // Code 0 closes the host at once. If control is not an Activity, execution continues down
        // the normal path.
        if (functionCode == 0) {
            DebugLog.log(TAG, "unknown function code finish!");
            if (null != control && control instanceof Activity) {
                ((Activity) control).finish();
                return;
            }
        }

        String errResult = null;
        // Login checks are skipped when the caller sets is_in_sdk_call or when NetworkUtils
        // exempts the code. The first missing item decides the message: login called and QT
        // present but access token empty gives the access_token message.
        if (intent == null || !intent.getBooleanExtra("is_in_sdk_call", false)) {
            // 对于不需要登陆的功能不进行登陆验证
            if (!NetworkUtils.isExempt(functionCode)) {
                if (!CookieManager2.isLoginCalled()) {
                    errResult = String.format(
                            ErrorFormat.TEMPLATE,
                            "尚未调用登录接口");
                }
                else if (TextUtils.isEmpty(CookieManager2.getQt())) {
                    errResult = String.format(
                            ErrorFormat.TEMPLATE,
                            "SDK无登录状态QT");
                }
                else if (TextUtils.isEmpty(CookieManager2.getAccessToken())) {
                    errResult = String.format(
                            ErrorFormat.TEMPLATE,
                            "SDK无登录状态access_token");
                }

                DebugLog.log(TAG, "before exec:isNull=" + (control == null) + ",  errResult:" + errResult);
                // A failed check reports the error through the CallbackActivity and closes the
                // host, so nothing further is launched.
                if (!TextUtils.isEmpty(errResult)) {
                    ((CallbackActivity)control).execCallback(errResult);
                    ((Activity)control).finish();
                    return;
                }
            }
        }

        //实名统计回调处理逻辑
        if(null != control && control instanceof Activity) {
            Activity activity = (Activity)control;
            // A missing callback_id reads as 0, and that id is used for the lookup.
            long callbackId = intent.getLongExtra("callback_id", 0);
            IDispatcherCallback callback = DispatcherCallbackManager.get(callbackId);
            // When RealNameUtils consumes this launch as a real-name result, the stored callback
            // is removed so the manager holds no stale reference, and the host closes.
            if(RealNameUtils.handleRealNameResult(activity, functionCode, intent, callback)) {
                //处理完实名统计回调后，需要立即销毁回调管理中保存的引用
                DispatcherCallbackManager.remove(callbackId);
                activity.finish();
                return;
            }
        }

        // Any code with bit 0x100 goes to login, e.g. 256 + 5 = 261. Before forwarding, the
        // registered callback is swapped for a wrapped one, so the login result passes through
        // LoginDispatchCallback.
        if ((null != loginDispatcher) && ((functionCode & 0x100) == 0x100)) {
            DebugLog.log(TAG, "switch to login dispatcher!");
            hookLoginCallback(control, intent, functionCode);
            loginDispatcher.startOutSDK(control, functionCode, intent);
            return;
        }

        // Any code with bit 0x400 goes to payment, e.g. 1025 = 1024 + 1. Each pay path reports
        // pre-pay statistics and adds the current access token to the intent first.
        if ((null != payDispatcher) && ((functionCode & 0x400) == 0x400)) {

            // smzback is set by the real-name completion callback below, so the relaunch that
            // follows goes straight to payment without a second check.
            if (intent.getBooleanExtra("smzback", false)) {

                reportStatistics(context);

                DebugLog.log(TAG, "switch to pay dispatcher!");
                if (null != intent) {
                    intent.putExtra("access_token", CookieManager2.getAccessToken());
                }
                payDispatcher.startOutSDK(control, functionCode, intent);
                // Recording the pay code means the next page launch is compared against this code,
                // not against the page opened before it.
                lastFunctionCode = functionCode;
                return;
            }
            else if((functionCode == 1025 || functionCode == 1035
                    || functionCode == 1036 || functionCode == 1029)
                    && RealNameUtils.isNeedFcm((Activity) control,CookieManager2.getQihooUserId())) {
                // Only codes 1025, 1035, 1036 and 1029 get the real-name step, and only when
                // RealNameUtils says the current user needs it.
                Logger.debug("DispatcherSocial", "支付开始进行实名认证");
                // 如果之前没有实名过，则先进行实名，在去真正调用支付接口
                if (!RealNameUtils.startRealNameBeforePay((Activity)control, new IDispatcherCallback() {
                    @Override
                    public void onFinished(String data) {

                        reportStatistics((Context)control);
                        if (null != intent) {
                            intent.putExtra("access_token", CookieManager2.getAccessToken());
                        }
                        intent.putExtra("smzback", true);
                        // The caller's callback is fetched before dispatch, so the final result
                        // reaches it after the host activity has been closed.
                        final IDispatcherCallback outerCallback = DispatcherCallbackManager.get(intent.getLongExtra("callback_id", 0));
                        GuideFlagUtil.dispatch(((Context)control), intent, new IDispatcherCallback() {
                            @Override
                            public void onFinished(String data) {
                                if (null != control && control instanceof Activity) {
                                    ((Activity) control).finish();
                                }

                                if (outerCallback != null) {
                                    outerCallback.onFinished(data);
                                }
                            }
                        });
                    }
                })) {
                    reportStatistics(context);

                    DebugLog.log(TAG, "switch to pay dispatcher!");
                    if (null != intent) {
                        intent.putExtra("access_token", CookieManager2.getAccessToken());
                    }
                    payDispatcher.startOutSDK(control, functionCode, intent);
                    lastFunctionCode = functionCode;
                    return;
                }
            } else {
                reportStatistics(context);

                DebugLog.log(TAG, "switch to pay dispatcher!");
                if (null != intent) {
                    intent.putExtra("access_token", CookieManager2.getAccessToken());
                }
                payDispatcher.startOutSDK(control, functionCode, intent);
                lastFunctionCode = functionCode;
                return;
            }
        }

        // Duplicate-launch check: a new launch is dropped when it repeats the last accepted one
        // while that host is still open and the orientation is unchanged.
        synchronized (activityRef) {
            Activity activity = (Activity) activityRef.get();
            int currentOrientation = ((Activity) control).getResources().getConfiguration().orientation;

            String currentPageUrl = "";
            // Only 2049 carries a URL; for other codes it stays empty and is ignored.
            if (functionCode == 2049) {
                currentPageUrl = intent.getStringExtra("page_url");
            }

            // For 2049 two launches match when both URLs are empty or they are equal ignoring
            // case. For example, a last URL "A/x" and a current URL "a/X" match, and the new host
            // is finished if the old one is alive.
            if (functionCode == 2049 && lastFunctionCode == 2049) {
                if ((TextUtils.isEmpty(lastPageUrl) && TextUtils.isEmpty(currentPageUrl))
                       || (!TextUtils.isEmpty(lastPageUrl) && lastPageUrl.equalsIgnoreCase(currentPageUrl))) {

                    if (activity != null
                            && !activity.isFinishing() && lastOrientation == currentOrientation) {
                        ((Activity) control).finish();
                        DebugLog.log(TAG, "function code: " + functionCode + "  close same activity.");
                        return;
                    }
                }
            } else {
                // For any other code, the same code alone counts as a repeat.
                if (lastFunctionCode == functionCode) {

                    if (activity != null
                            && !activity.isFinishing() && lastOrientation == currentOrientation) {
                        ((Activity) control).finish();
                        DebugLog.log(TAG, "function code: " + functionCode + "  close same activity.");
                        return;
                    }
                }
            }

            // State is updated only for accepted launches, so a dropped duplicate leaves the
            // original as the reference.
            lastFunctionCode = functionCode;
            if (lastFunctionCode == 2049)
                lastPageUrl = intent.getStringExtra("page_url");

            // The current host becomes the reference for the next comparison.
            activityRef = new WeakReference(control);
            lastOrientation = currentOrientation;
        }

        ActivityEntry.ActivityEntryListener entryListener = null;
        // Codes not listed leave entryListener null, so the host activity stays open with nothing
        // run in it.
        switch (functionCode) {
            case LoginDispatcher.WEB_LAYER:
                entryListener = new LoginEntryPage();
                break;
            case 2049:
                entryListener = new WebPage();
                break;
            case 2050:
                entryListener = new CommonPage();
                break;
            //社区
            case 2057:
                // The community code clears the new-service-message flag and puts the BBS URL into
                // page_url before WebPage reads it. Code 2090 loads the same URL without clearing
                // the flag.
                final Activity activity = (Activity) control;
                SystemMessageManager.getInstance(activity).setHasNewServiceMessage(false);

                intent.putExtra("page_url", BbsConfig.getPageUrl(activity.getApplicationContext()));
                entryListener = new WebPage();
                break;
            case 2059:
                entryListener = new MessagePage();
                break;
            case 2068:
                entryListener = new NoticePage();
                break;
            //分享
            case 2069:
                entryListener = new ShareListener();
                break;
            //新浪微博分享页面
            case 2071:
                entryListener = new WeiboShareListener();
                break;
            case 2072:
                entryListener = new BulletinPage();
                break;
            case 2073:
                entryListener = new BulletinDetailPage();
                break;
            //个人信息页面
            case 2081:
                entryListener = new PersonalPage();
                break;
            //设置页面
            case 2087:
                entryListener = new SettingLayer();
                break;
            //联运
            case 2088:
                entryListener = new GameUnionPage();
                break;
            //帖子
            case 2090:
                entryListener = new WebPage();
                intent.putExtra("page_url", BbsConfig.getPageUrl(context));
                break;
            //玩家币充值页面
            case 2091:
                entryListener = new Pay();
                break;
            //设置页面(Dialog)
            case 2098:
                entryListener = new SettingDialogLayer();
                break;
            default:
                DebugLog.log(TAG, "Unrecognizedfunction code: " + functionCode);
                break;
        }

        if (null != entryListener) {
            // The chosen page receives the host and the intent after any page_url rewrite above.
            entryListener.run(control, intent);
        }
    }

    @Override
    public void execute2(final Context context, final int functionCode, final Intent intent, final IDispatcherCallback callback) {
        DebugLog.log(TAG, "execute() called, functionCode is ", functionCode);
        DebugLog.log(TAG, "execute() called, param is ", intent.getExtras());

        // When the SDK is not ready, the call returns without invoking the callback.
        if (!com.qihoo.gamecenter.sdk.common.check.SdkChecker.isReady(context)) {
            return;
        }
        // 统一做登陆验证
        String errResult = null;
        // Unlike startOutSDK, the step-by-step checks run only when CookieManager2 reports no
        // login.
        if (intent == null || !intent.getBooleanExtra("is_in_sdk_call", false)) {
            // 对于不需要登陆的功能不进行登陆验证
            if (!NetworkUtils.isExempt(functionCode) && !CookieManager2.isLoggedIn()) {
                if (!CookieManager2.isLoginCalled()) {
                    errResult = String.format(
                            ErrorFormat.TEMPLATE,
                            "尚未调用登录接口");
                }
                else if (TextUtils.isEmpty(CookieManager2.getQt())) {
                    errResult = String.format(
                            ErrorFormat.TEMPLATE,
                            "SDK无登录状态QT");
                }
                else if (TextUtils.isEmpty(CookieManager2.getAccessToken())) {
                    errResult = String.format(
                            ErrorFormat.TEMPLATE,
                            "SDK无登录状态access_token");
                }
            }
        }

        // A login error is returned through the callback instead of running the function.
        if (!TextUtils.isEmpty(errResult)) {
            if (null != callback) {
                callback.onFinished(errResult);
            }
            return;
        }

        //防沉迷参数校验预处理
        Logger.debug("start_realname_query", "Social execute：" + functionCode);
        // Anti-addiction handling may consume the call entirely and answer the callback itself.
        boolean antiAddictionProcessed = RealNameUtils.handleAntAddictionResult(context, functionCode, intent, callback);
        if(antiAddictionProcessed) {
            Logger.debug("start_realname_query", "Social 使用的是防沉迷插件："+functionCode);
            return;
        }

        // 对于登录相关接口统一到登录插件处理
        if ((null != loginDispatcher) && ((functionCode & 0x100) == 0x100)) {
            DebugLog.log(TAG, "switch to login dispatcher execute!");
            // Login calls get the wrapped callback; pay calls below receive the caller's callback
            // unchanged.
            loginDispatcher.execute2(context, functionCode, intent, wrapCallback(context, intent, functionCode, callback));
            return;
        }

        if ((null != payDispatcher) && ((functionCode & 0x400) == 0x400)) {
            Logger.debug(TAG, "switch to pay dispatcher execute!");
            payDispatcher.execute2(context, functionCode, intent, callback);
            return;
        }

        final long startTime = System.currentTimeMillis();

        // Wraps the caller's callback to log how long the function took, measured from startTime,
        // before forwarding the data.
        IDispatcherCallback tempCallback = new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                DebugLog.log(TAG, "fc = " + functionCode + " cost = " + (System.currentTimeMillis() - startTime));
                if (callback != null) {
                    callback.onFinished(data);
                }
            }
        };

        ActivityEntry.Executor executor = null;
        switch (functionCode) {
            // 分享到第三方空间
            case 2070:
                executor = new ShareExecutor();
                break;

            // Code 2052 is answered directly by AntiAddiction and leaves executor null.
            case 2052:
                AntiAddiction.checkAuthenticationFromIntent(intent, tempCallback);
                Logger.debug("654okhttp", "防沉迷（母体-3）：【替换接口，看函数返回值是否一致】");
                break;

            default:
                DebugLog.log(TAG, "Unrecognizedexecute function code: " + functionCode);
                break;
        }

        if (null != executor) {
            executor.execute(context, intent, tempCallback);
        }
    }

    /**
     * A null callback is returned unchanged. An existing LoginDispatchCallback is returned as is,
     * so repeated routing never wraps it twice. The object argument is the host control or the
     * context.
     */
    private IDispatcherCallback wrapCallback(Object object, Intent intent, int functionCode, IDispatcherCallback callback) {
        if(callback == null) {
            return callback;
        }

        if(callback instanceof LoginDispatchCallback) {
            return callback;
        }

        return new LoginDispatchCallback(object, intent, functionCode, callback);
    }

    // 劫持登录回调
    private void hookLoginCallback(Object object, Intent intent, int functionCode) {
        DebugLog.log(TAG, "hookCallback4LoginModule Entry!");
        // Removes the original callback under its old id and registers the wrapped one under a new
        // id. It then rewrites callback_id so the login dispatcher finds the wrapper. If nothing
        // was registered, for example id 0, the intent is left untouched.
        long orgId = intent.getLongExtra("callback_id", 0);

        IDispatcherCallback tempCallback = DispatcherCallbackManager.remove(orgId);

        if (tempCallback != null) {
            IDispatcherCallback loginCallback = wrapCallback(object ,intent, functionCode, tempCallback);
            long newId = DispatcherCallbackManager.put(loginCallback);

            intent.putExtra("callback_id", newId);

            DebugLog.log(TAG, "orgid = ", orgId, "newid = ", newId);
        }
    }

    /**
     * 上报支付前的统计
     */
    private void reportStatistics(Context context) {
        // A null context skips all reporting.
        if (context == null) {
            return;
        }

        // The main report and the flag reports are in separate try blocks, so a failure in the
        // first does not block the flags. A failure while reading or reporting flag E skips flag
        // B.
        try {
            SdkCore.reportEvent(context, StatKeys.STAT_MAIN, null);
        } catch (Exception e) {
        }

        try {
            // Flag reports are sent only when the switch value is exactly 1.
            if (1 == SwitchUtil.getFlagE(context)) {
                SdkCore.reportEvent(context, StatKeys.STAT_FLAG_E, null);
            }

            if (1 == SwitchUtil.getFlagB(context)) {
                SdkCore.reportEvent(context, StatKeys.STAT_FLAG_B, null);
            }

        } catch (Exception e) {
        }

    }
}
