/*
 * Wraps the WuVerification singleton in three static calls, and each one reports once through
 * ICallback. init registers the credentials; getNumber runs preLogin and puts the masked number in
 * the callback's second slot; login puts the accessToken in the third slot. Each listener parses
 * the result JSON and treats code "0" or "000000" as success. Any other code is passed as the
 * message, and unparseable JSON gives an empty message. Nothing here records whether init has
 * completed, so the order of calls is left to the caller.
 */
package com.qihoo.gamecenter.sdk.common.isp;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.JsonUtils;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.unicom.sdklibrary.ResultListener;
import com.unicom.sdklibrary.WuVerification;

import org.json.JSONObject;

public class ChinaUnicomManager {
    private static final String TAG = "ChinaUnicomManager";

    /**
     * Empty credentials fail at once through the callback without touching WuVerification.
     */
    public static void init(Context context, String appId, String appKey, final ICallback callback) {
        Logger.debug(TAG, "ChinaUnicomManager init start");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            if (callback != null) {
                callback.onCallback(false, "", "", "", "", 0);
            }
            return;
        }
        WuVerification instance = WuVerification.getInstance();
        WuVerification.wuSetDebug(true);
        instance.init(context, appKey, appId, new ResultListener() {
            @Override
            public void callBack(String resultJson) {
                Logger.debug(TAG, "ChinaUnicomManager init callBack:" + resultJson);
                String msg = "";
                try {
                    JSONObject requestResult = new JSONObject(resultJson);
                    String code = JsonUtils.getString(requestResult, "code");
                    // Both "0" and "000000" count as success. init passes no data back beyond the
                    // flag.
                    if ("0".equals(code) || "000000".equals(code)) {
                        if (callback != null) {
                            callback.onCallback(true, "", "", "", "", 0);
                        }
                    } else {
                        // msg starts empty, so the message is just the code, such as "1001".
                        msg += code;
                        if (callback != null) {
                            callback.onCallback(false, "", "", "", msg, 0);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onCallback(false, "", "", "", msg, 0);
                    }
                }
            }
        });
    }

    /**
     * Returns only a masked number, taken from "maskMobile". On failure the second slot is empty.
     */
    public static void getNumber(Context context, final ICallback callback) {
        Logger.debug(TAG, "ChinaUnicomManager getNumber start");
        WuVerification instance = WuVerification.getInstance();
        WuVerification.wuSetDebug(true);
        instance.preLogin(context, 3000, new ResultListener() {
            @Override
            public void callBack(String resultJson) {
                Logger.debug(TAG, "ChinaUnicomManager getNumber callBack:" + resultJson);
                String msg = "";
                try {
                    JSONObject resultMap = new JSONObject(resultJson);
                    String code = JsonUtils.getString(resultMap, "code");
                    String mobile = JsonUtils.getString(resultMap, "maskMobile");
                    if ("0".equals(code) || "000000".equals(code)) {//000000 为成功。
                        if (callback != null) {
                            callback.onCallback(true, mobile, "", "", "", 0);
                        }
                    } else {
                        msg += code;
                        if (callback != null) {
                            callback.onCallback(false, "", "", "", msg, 0);
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onCallback(false, "", "", "", msg, 0);
                    }
                }
            }
        });
    }

    /**
     * On success, the token from "accessToken" goes in the third callback slot, the slot getNumber
     * leaves empty.
     */
    public static void login(Context context, final ICallback callback) {
        Logger.debug(TAG, "ChinaUnicomManager login start");
        WuVerification instance = WuVerification.getInstance();
        WuVerification.wuSetDebug(true);
        instance.login(context, 3000, new ResultListener() {
            @Override
            public void callBack(String resultJson) {
                Logger.debug(TAG, "ChinaUnicomManager login callBack11111");
                Logger.debug(TAG, "login callBack:" + resultJson);
                String msg = "";
                try {
                    JSONObject resultMap = new JSONObject(resultJson);
                    String code = JsonUtils.getString(resultMap, "code");
                    String token = JsonUtils.getString(resultMap, "accessToken");
                    if ("0".equals(code) || "000000".equals(code)) {//000000 为成功。
                        if (callback != null) {
                            callback.onCallback(true, "", token, "", "", 0);
                        }
                    } else {
                        msg += code;
                        if (callback != null) {
                            callback.onCallback(false, "", "", "", msg, 0);
                        }
                    }
                } catch (Exception e) {
                    // Unlike the other two listeners, this one logs the exception before reporting
                    // failure.
                    Logger.debug(TAG, "ChinaUnicomManager " + e.toString());
                    if (callback != null) {
                        callback.onCallback(false, "", "", "", msg, 0);
                    }
                }
            }
        });
    }
}
