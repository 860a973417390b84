package com.qihoo.gamecenter.sdk.social.init;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.support.notice.NoticeManager;
import com.qihoo.gamecenter.sdk.support.systemmessage.SystemMessageManager;
import com.qihoo.gamecenter.sdk.support.userconfig.UserConfigTask;
import com.qihoo.gamecenter.sdk.support.userconfig.UserConfigTask.UserConfig;

/**
 * The modules a login starts: the user's config (forum, system messages, pay switches), which
 * UserConfigTask fetches for the logged-in user and keeps (BbsConfig) for the modules that read it; then
 * the system messages' polling (when the config has them on) and the notice for the user.
 */
public class ModuleInitializer {
    public static void init(final Context context, Intent intent) {
        final String uid = CookieManager2.getQihooUserId();
        Logger.debug("ModuleInitializer", "init for ", uid);
        new UserConfigTask(context, new HttpAsyncTask.HttpCallback<UserConfig>() {
            @Override
            public void onResult(int errorCode, String errorMessage, UserConfig config) {
                Logger.debug("ModuleInitializer", "user config ", errorCode, " ", errorMessage);
                SystemMessageManager.getInstance(context).startQuery();
                NoticeManager.getInstance(context).requestNotice(uid);
            }
        }).execute(uid);
    }
}
