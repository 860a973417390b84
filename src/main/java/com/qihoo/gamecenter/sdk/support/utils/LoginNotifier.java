package com.qihoo.gamecenter.sdk.support.utils;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;

/** Tells the SDK's parts in this process that a login finished; none listens in this build, so it is logged. */
public class LoginNotifier {
    public static void notifyLogin() {
        Logger.debug("LoginNotifier", "login finished");
    }
}
