/*
 * Decides whether a real-name verification screen should be shown and launches it. The decision
 * reads a numeric mode from ApkPluggingManager.getPaySMZcode together with the per-user verified
 * flag in RealNameStatusStore. The two pre-pay launchers build intents that differ only in
 * smrzCode_style, dispatch them through GuideFlagUtil, and store the user as verified when the
 * screen finishes. The two handle methods check plugin availability, plugin version, cloud config,
 * login token and network, in that order, before forwarding the callback and intent to a plugin
 * command. queryAntAddiction sends a function-code-2052 intent through SocialDispatcher, and
 * refreshRealNameStatus parses that reply into RealNameStatusStore.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.SDKVersion;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.RealNameStatusStore;
import com.qihoo.gamecenter.sdk.common.stat.StatHelper;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.login.plugin.LoginDispatcher;
import com.qihoo.gamecenter.sdk.social.callback.SocialDispatcher;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless static helpers; every piece of state they read or write lives in RealNameStatusStore,
 * CookieManager2 and ApkPluggingManager.
 */
public class RealNameUtils {

    /**
     * Mode 1 returns true only while the user has no stored verified flag; modes 2 and 3 always
     * return true. Mode 0, any other mode value, a null context or missing config give false. For
     * example, mode 1 with the flag already set returns false.
     */
    private static boolean isRealNameNeeded(Context context, String qihooUserId) {
        if (context == null) {
            return false;
        }

        //配置信息没获取到的情况，跳过实名认证
        if (!isRealNameConfigReady()) {
            return false;
        }

        // The mode is read only after the config check passes, so missing credentials win over any
        // mode.
        int paySMZcode = ApkPluggingManager.getInstance().getPaySMZcode();

        if (paySMZcode == 0) {
            return false;
        }

        if (paySMZcode == 1
                && !RealNameStatusStore.hasRealNameVerified(context, qihooUserId)) {
            return true;
        }

        if (paySMZcode == 2
                || paySMZcode == 3) {
            return true;
        }

        return false;
    }

    /**
     * 判断是否要弹防沉迷
     */
    public static boolean isNeedFcm(Context context, String qihooUserId) {
        // Short-circuit order means the anti-addiction flag is consulted only when a real-name
        // prompt would be needed; both must hold to return true.
        boolean isNeedRealNameAttation = isRealNameNeeded(context, qihooUserId);
        if ( isNeedRealNameAttation && RealNameStatusStore.isAntiAddictionNeeded(context, qihooUserId)) {
            Logger.debug("fw_smtest","isNeedFcmTrue true.....");
            return true;
        }
        return false;
    }

    /**
     * The return value reports whether a dialog was launched, using the same mode rules as
     * isRealNameNeeded but without its null-context and config-ready checks.
     */
    public static boolean startRealNameBeforePay(final Activity activity, final IDispatcherCallback callback) {
        int paySMZcode = ApkPluggingManager.getInstance().getPaySMZcode();
        if (paySMZcode == 0) {
            return false;
        } else if (paySMZcode == 1 && !RealNameStatusStore.hasRealNameVerified(activity, CookieManager2.getQihooUserId())) {
            // The user id is read from CookieManager2 at launch time and passed through, so the
            // verified flag is later stored under this same id.
            launchRealNameDialog(CookieManager2.getQihooUserId(), activity, paySMZcode, callback);
            return true;
        } else if (paySMZcode == 2 || paySMZcode == 3) {
            Logger.debug("RealNameRegisterUtils", "每次登录认证和不可直接跳过");
            // 每次认证并且不可跳过
            launchRealNameDialog(CookieManager2.getQihooUserId(), activity, paySMZcode, callback);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Reports event 3 with the mode as text, then dispatches a style-1 intent. Whatever data the
     * screen returns, the user is marked verified, a close event is reported, and the data is
     * forwarded to the optional callback.
     */
    protected static void launchRealNameDialog(final String qihooUserId, final Activity activity, int paySMZcode, final IDispatcherCallback callback) {
        RegisterUtils.reportSmzEvent(activity, 3, paySMZcode + "");
        Intent intent = buildRealNameIntent(activity, qihooUserId, paySMZcode);
        GuideFlagUtil.dispatch(activity, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                // Stored before the caller's callback runs, so a callback that re-checks the mode
                // rules already sees the user as verified.
                RealNameStatusStore.setRealNameVerified(activity, true, qihooUserId);
                RegisterUtils.reportSmzClose(activity, 1);
                if (callback != null) {
                    callback.onFinished(data);
                }
            }
        });
    }

    /**
     * The intent has no target component; the extras carry the orientation, user, function code,
     * mode and style 1, and the origin is "pay_before".
     */
    private static Intent buildRealNameIntent(Context context, String uid, int paySMZcode) {
        Bundle bundle = new Bundle();
        // True only in landscape; portrait and undefined orientations both give false.
        bundle.putBoolean("screen_orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        bundle.putString("qihoo_user_id", uid);
        bundle.putString("ui_background_pictrue", "");
        bundle.putInt("function_code", LoginDispatcher.REAL_NAME);

        // handleRealNameResult reads these two keys back with -1 as the default when they are
        // absent.
        bundle.putInt("smrzCode_", paySMZcode);
        bundle.putInt("smrzCode_style", 1);

        Intent intent = new Intent();
        intent.putExtra("is_in_sdk_call", true);
        intent.putExtra("real_name_from", "pay_before");
        intent.putExtras(bundle);
        return intent;
    }

    //判断外呼实名认证配置信息是否获取到了
    protected static boolean isRealNameConfigReady() {
        // Requires a non-empty app key, secret and current user id; any one empty returns false
        // and so suppresses the real-name prompt in isRealNameNeeded.
        final String appKey = NetworkUtils.getAppKey(SdkCore.getContext());
        final String appSecret = NetworkUtils.getSecret(SdkCore.getContext());
        final String uid = CookieManager2.getQihooUserId();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(uid)) {
            return false;
        }

        return true;
    }

    /**
     * 外呼实名认证或防沉迷时，更新防沉迷本地状态信息
     */
    public static void refreshRealNameStatus(final Context context) {
        // With a non-null context, queries anti-addiction as "pay_before" using the current token
        // and user id. The reply callback then saves the returned status locally.
        if (context == null) {
            return;
        }

        Logger.debug("main_query_antandition", "母包实名制内的 resetFcmTask start");
        //通知插件主包内查询防沉迷
        queryAntAddiction(
            context,
            "pay_before",
                CookieManager2.getAccessToken(),
                CookieManager2.getQihooUserId(),
            new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {
                    Logger.debug("main_query_antandition", "母包实名制内的 resetFcmTask end :data" + data);
                    try {
                        // Expected reply shape is {"error_code":0,"content":{"ret":[{"status":N},
                        // ...]}}. A null or malformed string, or a missing content or ret key,
                        // throws and is caught below, leaving the stored status unchanged.
                        JSONObject object = new JSONObject(data);
                        int error_code = object.optInt("error_code");
                        // A missing error_code reads as 0 via optInt, so only an explicit non-zero
                        // code skips the update.
                        if (error_code == 0) {
                            JSONObject content = object.getJSONObject("content");
                            if (content != null) {
                                JSONArray retArray = content.getJSONArray("ret");
                                if (retArray != null) {
                                    int length = retArray.length();
                                    if (length > 0) {
                                        // Only the first ret entry is used; an empty array leaves
                                        // the store untouched.
                                        JSONObject retObj = retArray.getJSONObject(0);
                                        //更新本地状态
                                        int status = retObj.optInt("status");
                                        Logger.debug("fw_smtest", "保存当前实名信息到本地22222：" + data);
                                        // The user id is read again when the reply arrives, not
                                        // captured when the query was sent.
                                        RealNameStatusStore.saveRealNameStatus(context, status, CookieManager2.getQihooUserId());
                                        Logger.debug("main_query_antandition", "母包实名制内的 resetFcmTask end 本地存储更新"+status);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    /**
     * Same mode rules as startRealNameBeforePay, but it launches the style-2 variant that records
     * StatHelper events instead of RegisterUtils reports.
     */
    public static boolean startRealNameVerify(final Activity activity, final IDispatcherCallback callback) {
        int paySMZcode = ApkPluggingManager.getInstance().getPaySMZcode();
        if (paySMZcode == 0) {
            return false;
        } else if (paySMZcode == 1 && !RealNameStatusStore.hasRealNameVerified(activity, CookieManager2.getQihooUserId())) {
            launchRealNameWithStats(CookieManager2.getQihooUserId(), activity, paySMZcode, callback);
            return true;
        } else if (paySMZcode == 2 || paySMZcode == 3) {
            // 每次认证并且不可跳过
            Logger.debug("RealNameRegisterUtils", "每次登录认证和不可直接跳过");
            launchRealNameWithStats(CookieManager2.getQihooUserId(), activity, paySMZcode, callback);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records an invoke event carrying the mode and a text legend, then dispatches a style-2
     * intent. On finish it marks the user verified, records a close event and forwards the data.
     */
    protected static void launchRealNameWithStats(final String qihooUserId, final Activity activity, int paySMZCode, final IDispatcherCallback callback) {
        HashMap<String, String> fromStat = new HashMap<String, String>();
        fromStat.put("smzcode", String.valueOf(paySMZCode));
        // Legend for the mode values: 0 no verification, 1 first-login verification, 2
        // verification on every login, 3 verification that cannot be skipped.
        fromStat.put("code_explain", "0不认证，1首次登录认证，2每次登录认证，3不可跳过登录认证");
        StatHelper.onEvent(activity, "360sdk_smz_payplugin_invoke", fromStat);
        Intent intent = buildPayRealNameIntent(activity, qihooUserId, paySMZCode);
        GuideFlagUtil.dispatch(activity, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                RealNameStatusStore.setRealNameVerified(activity, true, qihooUserId);
                StatHelper.onEvent(activity, "360sdk_smz_payplugin_close");
                if (callback != null) {
                    callback.onFinished(data);
                }
            }
        });
    }

    /**
     * Identical to buildRealNameIntent except smrzCode_style is 2, which is the only field telling
     * the two pre-pay flows apart; both still report "pay_before".
     */
    private static Intent buildPayRealNameIntent(Context context, String uid, int paySMZcode) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        bundle.putString("qihoo_user_id", uid);
        bundle.putString("ui_background_pictrue", "");
        bundle.putInt("function_code", LoginDispatcher.REAL_NAME);

        bundle.putInt("smrzCode_", paySMZcode);
        bundle.putInt("smrzCode_style", 2);

        Intent intent = new Intent();
        intent.putExtra("is_in_sdk_call", true);
        intent.putExtra("real_name_from", "pay_before");
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * 登录成功后 启动实名认证
     */
    public static void startRealNameAfterLogin(final Activity activity, final IDispatcherCallback callback) {
        // No mode check and no update of the verified flag here; the screen is always dispatched
        // and its result is simply forwarded.
        final Intent intent = buildLoginRealNameIntent(activity);
        GuideFlagUtil.dispatch(activity, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                if (callback != null) {
                    callback.onFinished(data);
                }
            }
        });
    }

    /**
     * Omits the smrzCode_ keys, so handleRealNameResult logs -1 for style and mode, and it tags
     * the origin as "login_after".
     */
    private static Intent buildLoginRealNameIntent(Context context) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        bundle.putString("qihoo_user_id", CookieManager2.getQihooUserId());
        bundle.putString("ui_background_pictrue", "");
        bundle.putInt("function_code", LoginDispatcher.REAL_NAME);

        Intent intent = new Intent();
        intent.putExtra("is_in_sdk_call", true);
        intent.putExtra("real_name_from", "login_after");
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * 处理实名认证回调
     */
    public static boolean handleRealNameResult(Context context, int functionCode, Intent intent, IDispatcherCallback callback) {
        // A false return means nothing was forwarded. True means the callback and intent were
        // handed to plugin command 50035, which now owns the callback.
        Logger.debug("start_realname_test", "==========母包中====pluginRealnameOk()=============");

        if (context == null || intent == null) {
            Logger.debug("start_realname_test", "context == null || intent == null ，因此实名制插件不可用！");
            return false;
        }

        Logger.debug("start_realname_test", "functionCode:" + functionCode + ",style:" + intent.getIntExtra("smrzCode_style", -1) + ",smzcode:" + intent.getIntExtra("smrzCode_", -1) + ",from:" +intent.getStringExtra("real_name_from") );

        // Only the real-name function code proceeds; any other code returns false before the
        // plugin state is examined.
        if (LoginDispatcher.REAL_NAME != functionCode) {
            Logger.debug("start_realname_test", "不是实名制的code，所以不用继续");
            return false;
        }

        if (!ApkPluggingManager.apkPluginIsWork()) {
            Logger.debug("main_query_antandition", "插件不可用，因此实名制插件不可用");
            return false;
        }

        //插件版本号需不低于 2184
        if (ApkPluggingManager.getInstance().getMainPluginV() < 2184) {
            Logger.debug("main_query_antandition", "插件版本号不可用，因此实名制插件不可用！");
            return false;
        }

        //未拉取到云控信息的情况或者云控配置信息不可用的情况
        if (!ApkPluggingManager.getInstance().isDoRealNameWithPlugin()) {
            Logger.debug("main_query_antandition", "插件云控不可用，因此实名制插件不可用！");
            return false;
        }

        // An empty qt token is treated as "not logged in".
        if (TextUtils.isEmpty(CookieManager2.getQt())) {
            Logger.debug("main_query_antandition", "没有登录，因此实名制插件不可用！");
            return false;
        }

        if(!NetworkUtils.isNetworkAvailable(context)){
            Logger.debug("main_query_antandition", "网络不通，因此实名制插件不可用！");
            return false;
        }

        // The list holds the callback at index 0 and the intent at index 1; the command is given
        // them in that order.
        List<Object> params = new ArrayList<Object>();
        params.add(callback);
        params.add(intent);
        ApkPluggingManager.getInstance().doPluggingCommand(1, 31, 50035, params);

        return true;
    }

    /**
     * 处理防沉迷查询结果回调
     */
    public static boolean handleAntAddictionResult(Context context, int functionCode, Intent intent, IDispatcherCallback callback) {

        // Mirrors handleRealNameResult, gating on the same conditions, but accepts function code
        // 2052 and forwards to command 50036.
        Logger.debug("start_realname_test", "==========母包中====pluginQueryAntAddictionOk()=============");

        if (context == null || intent == null) {
            Logger.debug("start_realname_test", "context == null || intent == null ，因此实名制插件不可用，防沉迷插件内也不可用！");
            return false;
        }

        Logger.debug("start_realname_test", "functionCode:" + functionCode + ",from:" + intent.getStringExtra("real_name_from"));

        // 2052 is the function code that queryAntAddiction writes into its intent, so that query
        // is what reaches this path.
        if (2052 != functionCode) {
            Logger.debug("start_realname_test", "不是防沉迷的code，所以不用继续");
            return false;
        }

        if (!ApkPluggingManager.apkPluginIsWork()) {
            Logger.debug("main_query_antandition", "插件不可用，因此实名制插件不可用，防沉迷插件内也不可用");
            return false;
        }

        //插件版本号需不低于 2184
        if (ApkPluggingManager.getInstance().getMainPluginV() < 2184) {
            Logger.debug("main_query_antandition", "插件版本号不可用，因此实名制插件不可用，防沉迷插件内也不可用！");
            return false;
        }

        //未拉取到云控信息的情况或者云控配置信息不可用的情况
        if (!ApkPluggingManager.getInstance().isDoRealNameWithPlugin()) {
            Logger.debug("main_query_antandition", "插件云控不可用，因此实名制插件不可用，防沉迷插件内也不可用！");
            return false;
        }

        if (TextUtils.isEmpty(CookieManager2.getQt())) {
            Logger.debug("main_query_antandition", "没有登录，因此实名制插件不可用，防沉迷插件内也不可用！");
            return false;
        }

        if(!NetworkUtils.isNetworkAvailable(context)){
            Logger.debug("main_query_antandition", "网络不通，因此实名制插件不可用，防沉迷插件内也不可用！");
            return false;
        }

        List<Object> params = new ArrayList<Object>();
        params.add(callback);
        params.add(intent);
        ApkPluggingManager.getInstance().doPluggingCommand(1, 31, 50036, params);

        return true;
    }

    /**
     * 查询防沉迷
     *
     * @param reason                 外呼原因
     */
    public static void queryAntAddiction(Context context, String reason, String qihooAccessToken, String qihooUserId, IDispatcherCallback callback) {
        //查询状态命令

        Logger.debug("main_query_antandition", "executeQueryAntAddition start: from" + reason);

        //构造bundle
        Bundle bundle = new Bundle();
        // Sends the query through SocialDispatcher with the token, user id, code 2052 and the
        // reason as real_name_from; the result arrives through the supplied callback.
        bundle.putString("access_token", qihooAccessToken);
        bundle.putString("qihoo_user_id", qihooUserId);
        bundle.putInt("function_code", 2052);
        Intent intent = new Intent();
        intent.putExtra("is_in_sdk_call", true);
        intent.putExtra("real_name_from", reason);
        intent.putExtras(bundle);
        // The component is set explicitly to ContainerActivity within the caller's package.
        intent.setClassName(context, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context
        // such as an application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        //在InSDK里面调用，通知主包重查防沉迷
        int functionCode = intent.getIntExtra("function_code", 0);
        // The SDK version code is attached as a string alongside the function code, which was read
        // back from the intent and is therefore 2052.
        intent.putExtra("insdk_version", String.valueOf(SDKVersion.SDK_NEW_VERSION_CODE));
        new SocialDispatcher().execute2(context, functionCode, intent, callback);
    }

}
