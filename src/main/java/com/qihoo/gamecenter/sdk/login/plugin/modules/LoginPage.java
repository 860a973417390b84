package com.qihoo.gamecenter.sdk.login.plugin.modules;

import android.view.View;

import com.qihoo.gamecenter.sdk.login.plugin.login.view.ManualLoginView;
import com.qihoo.gamecenter.sdk.login.plugin.logic.LoginListener;
import com.qihoo.gamecenter.sdk.login.plugin.logic.LoginLogic;
import com.qihoo.gamecenter.sdk.support.page.Page;

import org.json.JSONObject;

/**
 * The login (function 257): the login form (ManualLoginView) running LoginLogic; the login's result is called
 * back and the page closes. Closed without a login, it calls back errno -1.
 */
public class LoginPage extends Page {
    @Override
    protected View createView() {
        return new ManualLoginView(activity, new LoginLogic(activity, intent), new LoginListener() {
            @Override
            public void onResult(JSONObject result) {
                finishWith(result.toString());
            }
        });
    }

    @Override
    protected String closeResult() {
        return "{\"errno\":-1,\"errmsg\":\"用户取消登录\"}";
    }
}
