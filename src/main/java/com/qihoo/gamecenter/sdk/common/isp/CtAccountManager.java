/*
 * Sets up CtAuth once with an Application and then runs a pre-login that reports the phone number,
 * accessCode and gwAuth through ICallback. init returns a boolean instead of calling back. login
 * does not check that init succeeded. A result is a success only when "result" is "0" and a "data"
 * object exists; every other outcome, including a parse error, ends in one failure callback with
 * all fields empty.
 */
package com.qihoo.gamecenter.sdk.common.isp;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.ResultListener;

import com.qihoo.gamecenter.sdk.common.cloud.JsonUtils;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;

import org.json.JSONObject;

public class CtAccountManager {
    private static final String TAG = "CtAccountManager";

    /**
     * Returns false on missing credentials or on any Throwable from CtAuth init, so callers only
     * need to check the boolean.
     */
    public static boolean init(Application application, String appId, String appKey) {
        Logger.debug(TAG, "appid:" + appId + ",appkey:" + (TextUtils.isEmpty(appKey) ? "" : "***"));
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            // The missing-credentials toast is shown only when Logger is in debug mode.
            if (Logger.isDebug()) {
                ToastUtil.show(application.getApplicationContext(), "电信一键登录缺少appId或appKey");
            }
            return false;
        }
        try {
            CtAuth.getInstance().init(application, appId, appKey, null);
            Logger.debug(TAG, " ct init success");
            return true;
        } catch (Throwable e) {
            Logger.debug(TAG, "" + e.toString());
            Logger.debug(TAG, " ct init failed");
            return false;
        }
    }

    public static void login(Context context, final ICallback callback) {
        CtSetting ctsetting = new CtSetting();
        // CtSetting gets a 5000 connect, 3000 read and 10000 total timeout.
        ctsetting.setConnTimeout(5 * 1000);
        ctsetting.setReadTimeout(3 * 1000);
        ctsetting.setTotalTimeout(10000);
        CtAuth.getInstance().requestPreLogin(ctsetting, new ResultListener() {
            @Override
            public void onResult(String resultStr) {
                Log.d(TAG, "CtAccountManager login onResult");
                // The flag stays false on every path except a full success, so exactly one
                // callback is made per result.
                boolean bLoginSucc = false;
                try {
                    JSONObject result = new JSONObject(resultStr);
                    String retCode = JsonUtils.getString(result, "result");
                    if ("0".equals(retCode)) {
                        JSONObject info = JsonUtils.getJSONObject(result, "data");
                        if (info != null) {
                            String accessCode = JsonUtils.getString(info, "accessCode");
                            String gwAuth = JsonUtils.getString(info, "gwAuth");
                            String number = JsonUtils.getString(info, "number");
                            if (callback != null) {
                                callback.onCallback(true, number, accessCode, gwAuth, "", 0);
                            }
                            bLoginSucc = true;
                        }
                    }
                } catch (Exception e) {
                }
                // This one branch reports parse errors, a non-"0" result and a missing data object
                // alike.
                if (!bLoginSucc) {
                    if (callback != null) {
                        callback.onCallback(false, "", "", "", "", 0);
                    }
                }
            }
        });
    }
}
