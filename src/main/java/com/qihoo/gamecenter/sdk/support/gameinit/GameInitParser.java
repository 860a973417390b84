/*
 * Takes the game-init response from the server, stores the raw text, then parses it and writes
 * each switch and setting into persistent stores. Login-method flags go into LoginSwitchPrefs; the
 * welcome text, update URL, SIM options and SMS number go into LoginConfig; URLs and lists go into
 * FlagStore. Missing keys fall back to the defaults given in each opt call, and along the way it
 * may start an update check and a package check. All parsing sits in one try block, so an
 * exception part-way leaves the settings written so far in place and skips the rest.
 */
package com.qihoo.gamecenter.sdk.support.gameinit;

import android.app.Activity;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.LoginSwitchPrefs;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginConfig;
import com.qihoo.gamecenter.sdk.login.plugin.realname.Prefs;
import com.qihoo.gamecenter.sdk.support.update.UpdateChecker;
import com.qihoo.gamecenter.sdk.support.utils.LogUtils;
import com.qihoo.gamecenter.sdk.support.utils.PackageHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏接入配置解析
 */
public class GameInitParser {
    /**
     * Returns without doing anything for a null Activity or a null or empty result.
     */
    public static void parseInitResult(Activity initContext, String initResult) {

        if (initContext == null) {
            LogUtils.debug("GameInit", "【parseResJson】  context  is null,so return. ");
            return;
        }

        if (!TextUtils.isEmpty(initResult)) {
            try {

                LogUtils.debug("GameInit", "httpResult.content: ", initResult);
                // Saved before parsing, so the raw text is kept even when it is not valid JSON.
                FlagStore.putString(initContext, "game_base_init_data_json", initResult);
                JSONObject obj = new JSONObject(initResult);

                //支持cookie域名云控白名单
                String cookieDomainList = obj.optJSONArray("qtWhiteList") + "";
                LogUtils.debug("GameInit", "cookie域名云控白名单 :", cookieDomainList);
                FlagStore.putString(initContext, "qtWhiteList", cookieDomainList);

                // These four register flags default to true when absent, and each is stored below
                // as 1 or 0.
                boolean registerSimUp = obj.optBoolean("register_sim_up", true);
                boolean registerSimDown = obj.optBoolean("register_sim_down", true);
                boolean registerRandom = obj.optBoolean("register_random", true);
                boolean registerPhoneAccount = obj.optBoolean("register_user_pwd", true);
                LoginSwitchPrefs.setUserPwdRegister(initContext, registerPhoneAccount ? 1 : 0);
                int registerSimType = obj.optInt("register_sim_type", 1);
                int registerNoSimType = obj.optInt("register_no_sim_type", 0);

                // register_sim_up feeds both the one-key switch here and
                // LoginConfig.setSimUpEnabled further down.
                LoginSwitchPrefs.setOnekeyLogin(initContext, registerSimUp ? 1 : 0);
                LogUtils.debug("GameInit", "pluginOnekeyLogin=", LoginSwitchPrefs.getOnekeyLogin(initContext, 0));
                LoginSwitchPrefs.setDownLogin(initContext, registerSimDown ? 1 : 0);
                LogUtils.debug("GameInit", "pluginDownLogin=", LoginSwitchPrefs.getDownLogin(initContext, 0));
                LoginSwitchPrefs.setRegWithRandom(initContext, registerRandom ? 1 : 0);
                LogUtils.debug("GameInit", "pluginRegWithRandom=", LoginSwitchPrefs.getRegWithRandom(initContext, 0));
                LoginSwitchPrefs.setWechatLogin(initContext, obj.optBoolean("register_wechat", false) ? 1 : 0);
                LogUtils.debug("GameInit", "wechalogin=", LoginSwitchPrefs.getWechatLogin(initContext, 0));
                String weixinAppid = obj.optString("wechat_appid");
                if (TextUtils.isEmpty(weixinAppid)) {
                    weixinAppid = "";
                }
                Prefs.putString(initContext, "share_weixin_appid", weixinAppid);
                boolean registerQQ = obj.optBoolean("register_qq", false);
                LoginSwitchPrefs.setQqLogin(initContext, registerQQ ? 1 : 0);
                LogUtils.debug("GameInit", "register_qq =", LoginSwitchPrefs.getQqLogin(initContext, 0));

                boolean registerWeibo = obj.optBoolean("register_weibo", false);
                LoginSwitchPrefs.setWeiboLogin(initContext, registerWeibo ? 1 : 0);
                LogUtils.debug("GameInit", "register_qq =", LoginSwitchPrefs.getWeiboLogin(initContext, 0));

                boolean registerAgreement = obj.optBoolean("register_agreement", false);
                LoginSwitchPrefs.setRegisterAgreement(initContext, registerAgreement ? 1 : 0);
                LogUtils.debug("GameInit", "register_agreement =", LoginSwitchPrefs.getRegisterAgreement(initContext, 0));
                Logger.log("654okhttp", "register_agreement:" + registerAgreement);

                String qiku = obj.optString("qiku", "http://passport.phone-vendor.example/update/game.html");
                boolean support_monitor_activity = obj.optBoolean("monitor_activity", true);
                boolean support_monitor_webcallback = obj.optBoolean("monitor_webview", false);
                FlagStore.putBoolean(initContext, "out_ad_show", obj.optBoolean("out_ad_show", false));

                String greetings = obj.optString("welcome_copy", "");
                LogUtils.debug("GameInit", "greeting=", greetings);
                LoginConfig.setWelcomeCopy(initContext, greetings);
                LoginConfig.setUpdateUrl(initContext, qiku);
                LoginConfig.setSimUpEnabled(initContext, registerSimUp);
                // Both SIM types are stored as booleans that are true only when the value is 0;
                // with the defaults, register_sim_type 1 gives false and register_no_sim_type 0
                // gives true.
                LoginConfig.setRegisterSimType(initContext, registerSimType == 0);
                LoginConfig.setRegisterNoSimType(initContext, registerNoSimType == 0);
                final String default_sms_number = "10690000000000";
                // has() decides here rather than optString's default, so a key present with an
                // empty value stores an empty number instead of the fallback.
                LoginConfig.setSmsNumber(initContext, obj.has("sms_number") ? obj.optString("sms_number")
                        : default_sms_number);
                LogUtils.debug("PHONE_NUMBER", "number=", LoginConfig.getSmsNumber(initContext, "0"));

                int game_update = obj.optInt("update_type", 0);
                LogUtils.debug("GameInit", "----------------------game_update=" + game_update);
                // update_type 0 skips the check; 2 passes true to checkUpdate, and any other
                // non-zero value, such as 1, passes false.
                if (game_update != 0) {
                    LogUtils.debug("GameInit", "before update:game_update=" + game_update);
                    UpdateChecker.getInstance().checkUpdate(initContext, 2 == game_update);
                }

                String serviceUrl = obj.optString("kefu", "https://h5.support.example/?src=sdk");
                String bbsUrl = obj.optString("bbs", "http://bbs.forum.example/forum-1163-1.html");

                // The defaults are non-empty, so a save is skipped only when the server sends an
                // empty string, which leaves the earlier stored URL in place.
                if (!TextUtils.isEmpty(bbsUrl)) {
                    FlagStore.putString(initContext, "bbs_url", bbsUrl);
                    LogUtils.debug("GameInit", "saved bbsUrl [" + bbsUrl + "] into preference.");
                }
                if (!TextUtils.isEmpty(serviceUrl)) {
                    FlagStore.putString(initContext, "kefu_url", serviceUrl);
                    LogUtils.debug("GameInit", "saved kefuUrl [" + serviceUrl + "] into preference.");
                }

                if (obj.has("deep_link")) {
                    // getJSONArray throws if deep_link is not an array, and the catch then ends
                    // parsing, so the packages step below is not processed.
                    JSONArray deeplinkArray = obj.getJSONArray("deep_link");
                    FlagStore.putString(initContext, "deeplink_white_list",
                            deeplinkArray == null ? "" : deeplinkArray.toString());
                    LogUtils.debug("GameInit", "saved deeplinkArray [" + (deeplinkArray == null ? "" : deeplinkArray.toString()) + "] into preference.");
                }

                if (obj.has("packages")) {
                    // The same throwing rule applies here, and an empty array skips the package
                    // check.
                    JSONArray arrays = obj.getJSONArray("packages");
                    if (arrays != null && arrays.length() > 0) {
                        int length = arrays.length();
                        String[] pkg = new String[length];
                        // Copies the array one-to-one; elements that are not strings are converted
                        // to their text form.
                        for (int i = 0; i < length; i++) {
                            pkg[i] = arrays.optString(i);
                        }
                        new PackageHelper().checkPackages(pkg, initContext);
                    }
                }

            } catch (Throwable e) {
                // Catching Throwable also covers errors from the store and checker calls, so no
                // failure escapes to the caller.
                e.printStackTrace();
                LogUtils.error("GameInit", "parse server ret error: ", e);
            }

        }

    }
}
