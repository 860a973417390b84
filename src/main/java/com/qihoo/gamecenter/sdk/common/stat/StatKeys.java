package com.qihoo.gamecenter.sdk.common.stat;

/** Names of stat events sent beside the per-screen ones. */
public class StatKeys {
    public static final String LOGIN_END = "360sdk_login_end";
    public static final String LOGIN_END_TOKEN = "360sdk_login_end_token";
    public static final String LOGIN_END_QT = "360sdk_login_end_qt";
    public static final String FLOATICON_MENU_SHOW = "360sdk_floaticon_menu_show";
    public static final String FLOAT_ICON_SHOW = "360sdk_floaticon_show";
}
