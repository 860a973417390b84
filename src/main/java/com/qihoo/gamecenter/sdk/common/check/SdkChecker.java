package com.qihoo.gamecenter.sdk.common.check;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;

/** Whether the SDK may run a function: it has been started (SdkCore.init) with a host activity. */
public class SdkChecker {
    public static boolean isReady(Context context) {
        boolean ready = context != null && SdkCore.getContext() != null;
        if (!ready) {
            Logger.debug("SdkChecker", "the SDK is not started (SdkCore.init)");
        }
        return ready;
    }
}
