/*
 * Sorts the current screen by its configured size class.
 */
package com.qihoo.gamecenter.sdk.common.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {
    /** A large or extra-large screen. */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits; XLARGE is numerically above LARGE, so both pass the
        // comparison.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
