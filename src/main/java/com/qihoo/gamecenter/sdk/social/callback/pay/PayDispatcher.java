package com.qihoo.gamecenter.sdk.social.callback.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.Dispatcher;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;

/** The pay functions (0x400). */
public class PayDispatcher implements Dispatcher {
    public static Dispatcher create() {
        return new PayDispatcher();
    }

    @Override
    public void startOutSDK(ActivityControl control, int functionCode, Intent intent) {
        DebugLog.log("PayDispatcher", "pay function ", functionCode);
        ((Activity) control).finish();
    }

    @Override
    public void execute2(Context context, int functionCode, Intent intent, IDispatcherCallback callback) {
    }
}
