package com.qihoo.gamecenter.sdk.login.plugin.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.ManualLoginView;
import com.qihoo.gamecenter.sdk.login.plugin.logic.LoginListener;
import com.qihoo.gamecenter.sdk.login.plugin.logic.LoginLogic;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;

import org.json.JSONObject;

/**
 * The login (function 257): the login form (ManualLoginView) running LoginLogic; the login's result is called
 * back and the page closes. Closed without a login, it calls back errno -1.
 */
public class LoginPage implements ActivityEntry.ActivityEntryListener {
    static final String CANCELLED = "{\"errno\":-1,\"errmsg\":\"用户取消登录\"}";

    @Override
    public void run(ActivityControl control, final Intent intent) {
        final Activity activity = (Activity) control;
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        GuideFlagUtil.saveScreenOrientation(intent.getBooleanExtra("screen_orientation", true), activity);
        ((CallbackActivity) activity).setActivityControl(new BaseActivityControl(control) {
            @Override
            public void onCreateControl(Bundle savedInstanceState) {
                super.onCreateControl(savedInstanceState);
                LoginLogic logic = new LoginLogic(activity, intent);
                activity.setContentView(new ManualLoginView(activity, logic, new LoginListener() {
                    @Override
                    public void onResult(JSONObject result) {
                        ((CallbackActivity) activity).execCallback(result.toString());
                        activity.finish();
                    }
                }));
            }

            @Override
            public void onDestroyControl() {
                ((CallbackActivity) activity).execCallback(CANCELLED);
                super.onDestroyControl();
            }
        });
    }
}
