package com.qihoo.gamecenter.sdk.pay.checkout;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;

/** The pay files' log name: the SDK's Logger (info/debug/error), with log and logError as its debug and error. */
public class PayLog extends Logger {
    public static void log(String tag, Object... parts) {
        debug(tag, parts);
    }

    public static void logError(String tag, Object... parts) {
        error(tag, parts);
    }
}
