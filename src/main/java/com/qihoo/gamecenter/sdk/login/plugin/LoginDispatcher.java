package com.qihoo.gamecenter.sdk.login.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.login.plugin.activationcode.ActivationCodeLayer;
import com.qihoo.gamecenter.sdk.login.plugin.modules.GuidePage;
import com.qihoo.gamecenter.sdk.login.plugin.modules.LoginEntryPage;
import com.qihoo.gamecenter.sdk.login.plugin.modules.LoginPage;
import com.qihoo.gamecenter.sdk.login.plugin.modules.RealNamePage;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;

/**
 * The login plugin's functions (0x100): 257 the login, 260 the real-name screen, 263 the web layer,
 * 269 the target account's guide, 265 the beta activation code. Each is a page of the container activity.
 */
public class LoginDispatcher implements Dispatcher {
    public static final int LOGIN = 257;
    public static final int REAL_NAME = 260;
    public static final int WEB_LAYER = 263;
    /** The activation-code layer: nothing in the code names its function code, this one is chosen here. */
    public static final int ACTIVATION_CODE = 265;
    public static final int GUIDE = 269;

    @Override
    public void startOutSDK(ActivityControl control, int functionCode, Intent intent) {
        ActivityEntry.ActivityEntryListener page = null;
        switch (functionCode) {
            case LOGIN:
                CookieManager2.setLoginCalled(true);
                page = new LoginPage();
                break;
            case REAL_NAME:
                page = new RealNamePage();
                break;
            case WEB_LAYER:
                page = new LoginEntryPage();
                break;
            case ACTIVATION_CODE:
                page = new ActivationCodeLayer();
                break;
            case GUIDE:
                page = new GuidePage();
                break;
            default:
                DebugLog.log("LoginDispatcher", "unknown login function ", functionCode);
                ((Activity) control).finish();
                return;
        }
        page.run(control, intent);
    }

    /** A login function called without a page of the caller's: it runs in the container, its result to the callback. */
    @Override
    public void execute2(Context context, int functionCode, Intent intent, IDispatcherCallback callback) {
        intent.putExtra("function_code", functionCode);
        GuideFlagUtil.dispatch(context, intent, callback);
    }
}
