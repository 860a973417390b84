package com.qihoo.pushsdk.utils;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.SdkCore;

/** The application context of the push SDK: the one the SDK core holds. */
public class AppContext {
    public static Context getContext() {
        return SdkCore.getContext();
    }
}
