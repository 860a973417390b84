package com.qihoo.gamecenter.sdk.support.config;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.support.userconfig.UserConfigTask.UserConfig;

/**
 * The forum and system-message settings: the user config (UserConfigTask) saves them, the message
 * polling and the forum read them. The forum's URL is kept under "bbs_url", where the game's init config
 * (GameInitParser) puts it too. Before any user config the user config's defaults hold.
 */
public class BbsConfig {
    private static final UserConfig DEFAULTS = new UserConfig();

    public static void save(Context context, UserConfig config) {
        FlagStore.putBoolean(context, "sysmsg_enabled", config.isShowMessage());
        FlagStore.putInt(context, "sysmsg_min_interval", config.getMessageMinInterval());
        FlagStore.putInt(context, "sysmsg_max_interval", config.getMessageMaxInterval());
        FlagStore.putString(context, "bbs_url", config.isShowBbs() ? config.getBbsUrl() : "");
    }

    public static boolean isSysMsgEnabled(Context context) {
        return FlagStore.getBoolean(context, "sysmsg_enabled", DEFAULTS.isShowMessage());
    }

    /** In ms. */
    public static long getSysMsgMinInterval(Context context) {
        return FlagStore.getInt(context, "sysmsg_min_interval", DEFAULTS.getMessageMinInterval());
    }

    /** In ms. */
    public static long getSysMsgMaxInterval(Context context) {
        return FlagStore.getInt(context, "sysmsg_max_interval", DEFAULTS.getMessageMaxInterval());
    }

    /** The forum the user config turned on (or the game's init config named), "" when it is off or not known yet. */
    public static String getForumUrl(Context context) {
        return FlagStore.getString(context, "bbs_url", "");
    }

    /** The forum's page: the forum's URL. */
    public static String getPageUrl(Context context) {
        return getForumUrl(context);
    }
}
