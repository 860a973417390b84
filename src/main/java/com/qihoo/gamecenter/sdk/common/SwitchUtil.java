package com.qihoo.gamecenter.sdk.common;

import android.content.Context;

/** The cloud switches of the SDK's extra stat events, kept in preferences: 1 on, 0 (the default) off. */
public class SwitchUtil {
    private static final String PREFS = "qihoo_sdk_switch";

    private static int get(Context context, String name) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(name, 0);
    }

    public static int getLoginTokenSwitch(Context context) {
        return get(context, "login_token");
    }

    public static int getLoginQtSwitch(Context context) {
        return get(context, "login_qt");
    }

    public static int getFlagE(Context context) {
        return get(context, "flag_e");
    }

    public static int getFlagB(Context context) {
        return get(context, "flag_b");
    }
}
