package com.qihoo.gamecenter.sdk.social.callback;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.login.plugin.LoginDispatcher;
import com.qihoo.gamecenter.sdk.social.init.SocialInitializer;

/**
 * The game's callback of a login-plugin function. A login's result (function 257) first goes through
 * SocialInitializer (the modules' init after a login, the action_login_finish broadcast), then to the game.
 */
public class LoginDispatchCallback implements IDispatcherCallback {
    private final Context context;
    private final Intent intent;
    private final int functionCode;
    private final IDispatcherCallback callback;

    /** contextOrControl: the container activity (a page) or the caller's context. */
    public LoginDispatchCallback(Object contextOrControl, Intent intent, int functionCode, IDispatcherCallback callback) {
        this.context = ((Context) contextOrControl).getApplicationContext();
        this.intent = intent;
        this.functionCode = functionCode;
        this.callback = callback;
    }

    @Override
    public void onFinished(String data) {
        if (functionCode == LoginDispatcher.LOGIN) {
            data = SocialInitializer.initFromLoginResult(context, data, intent);
        }
        callback.onFinished(data);
    }
}
