package com.qihoo.gamecenter.sdk.suspend.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.suspend.base.api.ApiConfig;
import com.qihoo.gamecenter.sdk.suspend.manager.SuspendManager;

/**
 * The float ball's pages: opens the SDK pages in the game's ContainerActivity and keeps the icon URL. It was a
 * remote service once, which also kept the red-dot flags and the live page's state: here LocalService keeps the
 * flags itself (the float ball's dots read them there), so those calls keep nothing (they still declare the service's
 * RemoteException).
 */
public class SuspendLauncher {
    public static final String CONTAINER = "com.qihoo.gamecenter.sdk.activity.ContainerActivity";

    /** Opens an SDK page (its function code) in the given game's ContainerActivity. */
    public static void openPage(Context context, String pkg, int functionCode, boolean landscape, String pageUrl, String from) {
        Intent intent = new Intent();
        intent.setClassName(TextUtils.isEmpty(pkg) ? context.getPackageName() : pkg, CONTAINER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("function_code", functionCode);
        intent.putExtra("is_in_sdk_call", true);
        intent.putExtra("screen_orientation", landscape);
        intent.putExtra("page_from", from);
        if (!TextUtils.isEmpty(pageUrl)) {
            intent.putExtra("page_url", pageUrl);
        }
        context.startActivity(intent);
    }

    /** The personal centre (function 2081). */
    public static void openPersonal(Context context, String pkg, boolean landscape) throws RemoteException {
        openPage(context, pkg, 2081, landscape, null, "float");
    }

    /** The live page: the web page (function 2049) of the live centre. */
    public static void openLive(Context context, String pkg, boolean landscape) {
        openPage(context, pkg, 2049, landscape, ApiConfig.LIVE_URL, "float");
    }

    /** Whether the live page was opened from the float ball. */
    public static void updateState(Context context, boolean liveOpened) {
    }

    /** The float icon's image URL: kept, and the icon shows it. */
    public static void setIconUrl(Context context, String iconUrl) {
        flags(context).edit().putString("icon_url", iconUrl).apply();
        SuspendManager.getInstance().setIconUrl(iconUrl);
    }

    public static String getIconUrl(Context context) {
        return flags(context).getString("icon_url", "");
    }

    public static void setServiceMessageFlag(Context context, String pkg, boolean value) throws RemoteException {
    }

    public static void setSystemMessageFlag(Context context, String pkg, boolean value) throws RemoteException {
    }

    public static void setPaySaleMessageFlag(Context context, String pkg, boolean value) throws RemoteException {
    }

    public static void setGiftMessageFlag(Context context, String pkg, boolean value) throws RemoteException {
    }

    public static void setGiftMoreMessageFlag(Context context, String pkg, boolean value) throws RemoteException {
    }

    public static void setHasNewMessage(Context context, String pkg, boolean value) throws RemoteException {
    }

    public static void setAppNewMessageFlag(Context context, String pkg, boolean value) throws RemoteException {
    }

    private static SharedPreferences flags(Context context) {
        return context.getSharedPreferences("360suspend_flags", Context.MODE_PRIVATE);
    }
}
