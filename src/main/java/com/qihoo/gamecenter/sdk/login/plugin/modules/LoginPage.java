package com.qihoo.gamecenter.sdk.login.plugin.modules;

import android.view.View;

import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.ManualLoginView;
import com.qihoo.gamecenter.sdk.login.plugin.logic.LoginListener;
import com.qihoo.gamecenter.sdk.login.plugin.logic.LoginLogic;
import com.qihoo.gamecenter.sdk.support.page.Page;

import org.json.JSONObject;

/**
 * The login (function 257): the login form (ManualLoginView) running LoginLogic; a login that succeeds is called
 * back and the page closes, a failed one shows its message and the form stays. Closed without a login, it calls
 * back errno -1.
 */
public class LoginPage extends Page {
    @Override
    protected View createView() {
        return new ManualLoginView(activity, new LoginLogic(activity, intent), new LoginListener() {
            @Override
            public void onResult(JSONObject result) {
                if (result.optInt("errno", -1) == 0) {
                    finishWith(result.toString());
                } else { // the form stays for another try, with the passport's message
                    ToastUtil.show(activity, result.optString("errmsg"));
                }
            }
        });
    }

    @Override
    protected String closeResult() {
        return "{\"errno\":-1,\"errmsg\":\"用户取消登录\"}";
    }
}
