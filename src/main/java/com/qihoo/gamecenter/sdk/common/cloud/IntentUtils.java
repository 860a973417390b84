/*
 * Reads the "idcard_check_type" extra, or gives null for a null intent or a missing extra.
 */
package com.qihoo.gamecenter.sdk.common.cloud;

import android.content.Intent;

public class IntentUtils {
    public static String getIdCardCheckType(Intent intent) {
        return intent == null ? null : intent.getStringExtra("idcard_check_type");
    }
}
