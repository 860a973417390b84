package com.qihoo.gamecenter.sdk.common.utils;

import android.content.Context;

/** Looks up the host app's resources by name. */
public class ResUtils {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static int getStyleId(String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}
