/*
 * Handles the login server's JSON reply. A reply whose errno is 0 sets up the other modules. Any
 * other reply, or one that fails to parse, clears the competition-bulletin login state when the
 * APK plugin is not running or reports a version below 900. In every case a finish broadcast
 * carrying the outcome is sent before the JSON string is handed back. initFromLoginResult drives
 * the flow and delegates module setup to initOtherModules, which picks the plugin or standalone
 * initializer from SocialConfig.
 */
package com.qihoo.gamecenter.sdk.social.init;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;
import com.qihoo.gamecenter.sdk.social.callback.util.SocialConfig;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.BulletinDataCache;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.BulletinStateHolder;
import com.qihoo.gamecenter.sdk.support.competitionbulletin.CompetitionBulletinManager;
import com.qihoo.gamecenter.sdk.support.integration.IntegrationInitializer;
import com.qihoo.sdkplugging.host.ApkPluggingManager;

import org.json.JSONObject;

/**
 * 各种初始化操作的入口。
 */
public class SocialInitializer {

    /**从登录接口返回结果初始化其他模块.主要从返回的json里取信息获得配置项，或做其他初始化动作。
     * @param context 上下文
     * @param resJson 登录返回的json数据
     * @return 返回整理后的json
     */
    public static String initFromLoginResult(Context context, String resJson, Intent intent) {
        DebugLog.log("SocialInitializer", "initFromLoginResult Entry! res = ", resJson);

        // Starts false so that unparsable JSON, or a missing or non-zero errno (optInt falls back
        // to -1), takes the not-logged-in path.
        boolean logged = false;
        JSONObject res;

        // errno 0的时候表明 账号真正登录成功
        try{
            res = new JSONObject(resJson);
            logged = res.optInt("errno",-1) == 0;
            if(logged){
                logged = true;
                // logged is already true here, so if module initialisation throws, the catch
                // leaves the call reported as a success and the caller gets the unmodified input
                // string.
                initOtherModules(context, intent, res);
                resJson = res.toString();
            }
        }catch(Exception e){
            DebugLog.log("SocialInitializer", "initFromLoginResult error!", e);
        }

        if(!logged) {
            //这次登录没成功。
            if(!ApkPluggingManager.apkPluginIsWork() || ApkPluggingManager.getInstance().getMainPluginV() < 900){
                //由非APK插件调用且插件不支持的情况下，清空数据
                CompetitionBulletinManager.getInstance().setLoginState(false, "未登录");
                // Three holders track the login flag separately, and they are reset together so
                // none keeps a stale logged-in state.
                BulletinStateHolder.getInstance().setLoggedIn(false);
                BulletinDataCache.getInstance().setLoggedIn(false);
            }
        }

        /*登录成功登出成功广播*/
        Intent intent_login_finish = new Intent("action_login_finish");
        intent_login_finish.putExtra("packagename", context.getPackageName());
        Logger.log("logout_from_apk", "SocialInitializer:isSucc" + logged);
        // Receivers learn the result from this boolean, and the broadcast goes out for failures
        // too.
        intent_login_finish.putExtra("login_success", logged);
        context.sendBroadcast(intent_login_finish);
        DebugLog.log("SocialInitializer", "login finish broadcast sended! ", logged);

        startBackgroundThread(context);

        return resJson;
    }

    private static void startBackgroundThread(Context context) {
        new Thread() {
            @Override
            public void run() {
                super.run();
            }
        }.start();
    }

    /**登陆成功后，需要对其他模块做的初始化。*/
    private static void initOtherModules(Context context, Intent intent,
                                         JSONObject resJson) {
        Logger.log("start_pay_test", "otherModuleInit start:intent=" + intent);
        // Plugin mode hands initialisation to IntegrationInitializer with a null third argument,
        // while standalone mode goes through ModuleInitializer instead.
        if(!SocialConfig.isStandaloneMode){
            /*插件方式*/
            IntegrationInitializer integrationInit = new IntegrationInitializer();
            //初始化一些模块
            integrationInit.init(context, intent, null);
        }else{
            /*独立模块方式调用*/
            ModuleInitializer.init(context, intent);
        }
    }
}
