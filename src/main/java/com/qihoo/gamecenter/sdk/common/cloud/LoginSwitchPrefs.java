/*
 * Stores each login or registration switch as an integer flag in FlagStore, under "login_switch_"
 * plus the switch's name. Each switch is read back with a default that the caller chooses.
 * FlagStore keeps text, so each read parses the value back to a number.
 */
package com.qihoo.gamecenter.sdk.common.cloud;

import android.content.Context;

/** The login and registration ways the game's init config turns on (1) or off (0), kept as flags. */
public class LoginSwitchPrefs {
    private static void put(Context context, String key, int value) {
        // setWechatLogin(ctx, 1) ends here and writes the text "1" under
        // "login_switch_wechat_login".
        FlagStore.putInt(context, "login_switch_" + key, value);
    }

    private static int get(Context context, String key, int defValue) {
        // The caller's defValue comes back when the switch was never written or its text is not a
        // number; after the write above, getWechatLogin(ctx, 0) returns 1.
        return FlagStore.getInt(context, "login_switch_" + key, defValue);
    }

    public static void setUserPwdRegister(Context context, int value) {
        put(context, "user_pwd_register", value);
    }

    /**
     * Each setter and its getter pass the same key name, so renaming one means renaming both, or
     * reads miss what was written.
     */
    public static void setOnekeyLogin(Context context, int value) {
        put(context, "onekey_login", value);
    }

    public static int getOnekeyLogin(Context context, int defValue) {
        return get(context, "onekey_login", defValue);
    }

    public static void setDownLogin(Context context, int value) {
        put(context, "down_login", value);
    }

    public static int getDownLogin(Context context, int defValue) {
        return get(context, "down_login", defValue);
    }

    public static void setRegWithRandom(Context context, int value) {
        put(context, "reg_with_random", value);
    }

    public static int getRegWithRandom(Context context, int defValue) {
        return get(context, "reg_with_random", defValue);
    }

    public static void setWechatLogin(Context context, int value) {
        put(context, "wechat_login", value);
    }

    public static int getWechatLogin(Context context, int defValue) {
        return get(context, "wechat_login", defValue);
    }

    public static void setQqLogin(Context context, int value) {
        put(context, "qq_login", value);
    }

    public static int getQqLogin(Context context, int defValue) {
        return get(context, "qq_login", defValue);
    }

    public static void setWeiboLogin(Context context, int value) {
        put(context, "weibo_login", value);
    }

    public static int getWeiboLogin(Context context, int defValue) {
        return get(context, "weibo_login", defValue);
    }

    public static void setRegisterAgreement(Context context, int value) {
        put(context, "register_agreement", value);
    }

    public static int getRegisterAgreement(Context context, int defValue) {
        return get(context, "register_agreement", defValue);
    }
}
