package com.qihoo.gamecenter.sdk.common.stat;

/** Names of stat events sent beside the per-screen ones. */
public class StatKeys {
    public static final String LOGIN_END = "360sdk_login_end";
    public static final String LOGIN_END_TOKEN = "360sdk_login_end_token";
    public static final String LOGIN_END_QT = "360sdk_login_end_qt";
    public static final String FLOATICON_MENU_SHOW = "360sdk_floaticon_menu_show";
    public static final String FLOAT_ICON_SHOW = "360sdk_floaticon_show";
    /** Before a pay starts; the two flags' events when the cloud switches (SwitchUtil) turn them on. */
    public static final String STAT_MAIN = "360sdk_pay_start";
    public static final String STAT_FLAG_E = "360sdk_pay_start_flag_e";
    public static final String STAT_FLAG_B = "360sdk_pay_start_flag_b";
}
