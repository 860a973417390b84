package com.qihoo.gamecenter.sdk.social.callback.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;
import com.qihoo.gamecenter.sdk.pay.modules.Pay;

/**
 * The pay functions (0x400), each the cashier page (Pay): 1025 the game's pay, 1035/1036 Alipay/WeChat only,
 * and 1028, 1029, 1032 as the cashier's helpers open them.
 */
public class PayDispatcher implements Dispatcher {
    public static Dispatcher create() {
        return new PayDispatcher();
    }

    @Override
    public void startOutSDK(ActivityControl control, int functionCode, Intent intent) {
        switch (functionCode) {
            case 1025:
            case 1028:
            case 1029:
            case 1032:
            case 1035:
            case 1036:
                new Pay().run(control, intent);
                break;
            default:
                DebugLog.log("PayDispatcher", "unknown pay function ", functionCode);
                ((Activity) control).finish();
        }
    }

    /** A pay function called without a page of the caller's: it runs in the container, its result to the callback. */
    @Override
    public void execute2(Context context, int functionCode, Intent intent, IDispatcherCallback callback) {
        intent.putExtra("function_code", functionCode);
        GuideFlagUtil.dispatch(context, intent, callback);
    }
}
