/*
 * Verifies a mobile pay password asynchronously and reports the outcome as a PayStatus through a
 * PayCallback. verify reads the password and user id from the Intent and the cookies from
 * CookieManager2, then calls QcoinUtil.verifyQCoinMobilePwdAsync with responseHandler.
 * responseHandler turns each outcome into a callback result. One instance holds a single callback,
 * so a second verify replaces the callback that the handler reports to.
 */
package com.qihoo.gamecenter.sdk.pay.password;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.pay.PayTypes.PayCallback;
import com.qihoo.gamecenter.sdk.pay.PayTypes.PayStatus;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;
import com.qihoopp.qcoinpay.QcoinBaseResponseHandler;
import com.qihoopp.qcoinpay.QcoinUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilePwdVerifier {

    private Context context;

    private Intent intent;
    private String payPwd;
    private String pcCookie;
    private String ucCookie;

    private PayCallback callback;

    private QcoinBaseResponseHandler responseHandler = new QcoinBaseResponseHandler() {
        // The payload is cast to JSONObject before it goes to the base handler; any other type
        // throws ClassCastException here.
        public void onSuccess(org.apache.http.Header[] paramArrayOfHeader,
                              Object paramObject) {
            JSONObject localJSONObject = (JSONObject) paramObject;
            super.onSuccess(paramArrayOfHeader, localJSONObject);
        }

        // Only pcErrorCode decides the PayStatus; ucErrorCode is not read, and unknown codes
        // become LOCERROR.
        public void onFailed(String pcErrorCode, String ucErrorCode,
                             String errorMsg) {
            if ("1008".equals(pcErrorCode))
                MobilePwdVerifier.this.callback.onResult(PayStatus.QT_INVALID, null, errorMsg);
            else if ("2537".equals(pcErrorCode))
                MobilePwdVerifier.this.callback.onResult(PayStatus.NO_MOBILE_PAY_PWD, null, errorMsg);
            else if ("2545".equals(pcErrorCode))
                MobilePwdVerifier.this.callback.onResult(PayStatus.MOBILE_PAY_PWD_ERROR, null, errorMsg);
            else if ("2544".equals(pcErrorCode))
                MobilePwdVerifier.this.callback.onResult(PayStatus.MOBILE_PAY_PWD_ERROR_LOCK, null, errorMsg);
            else if (("1011".equals(pcErrorCode)) || ("2506".equals(pcErrorCode))) {
                // For codes 1011 and 2506 no callback is made, so the caller hears nothing after
                // onStart.
                return;
            }else
                MobilePwdVerifier.this.callback.onResult(PayStatus.LOCERROR, null, errorMsg);
        }

        // If "token" is absent, the JSONException is printed and the callback is not called.
        public void onSuccessed(JSONObject json) {
            try {
                String str = json.getString("token");
                PayLog.info("VerifyMobilePwd", "token:" + str);
                MobilePwdVerifier.this.callback.onResult(PayStatus.VERIFY_MOBILE_PAY_PWD_SUCCESS, null, str);
            } catch (JSONException localJSONException) {
                localJSONException.printStackTrace();
            }
        }

        // Shows a toast before reporting LOCERROR with the network error message.
        public void onNetWorkError(int i, String errorMsg) {
            ToastUtil.show(MobilePwdVerifier.this.context, "网络环境不通");
            MobilePwdVerifier.this.callback.onResult(PayStatus.LOCERROR, null, errorMsg);
        }
    };

    public MobilePwdVerifier(Context paramContext) {
        this.context = paramContext;
    }

    /**
     * Checks the intent, "pay_pwd" and "qihoo_user_id" in that order. The first missing value is
     * reported as LOCERROR, and onStart is not called. onStart runs only when all three are
     * present, just before the request.
     */
    public void verify(Intent paramIntent, PayCallback paramPayCallback) {
        this.intent = paramIntent;
        this.callback = paramPayCallback;
        if (this.intent == null)
            missingInput("Intent is null!");
        else {
            this.payPwd = this.intent.getStringExtra("pay_pwd");
            if (TextUtils.isEmpty(this.payPwd))
                missingInput("payPwd is null!");
            else {
                String qid = this.intent.getStringExtra("qihoo_user_id");
                if (TextUtils.isEmpty(qid))
                    missingInput("Qid is null!");
                else {
                    // Each non-empty cookie keeps everything after its first two characters. An
                    // empty entry leaves the field as it was, which is null on a first call or a
                    // value from an earlier call.
                    String[] arrayOfString = CookieManager2.getCookies();
                    if (!TextUtils.isEmpty(arrayOfString[0]))
                        this.pcCookie = arrayOfString[0].substring(2);
                    if (!TextUtils.isEmpty(arrayOfString[1]))
                        this.ucCookie = arrayOfString[1].substring(2);
                    paramPayCallback.onStart();
                    QcoinUtil.verifyQCoinMobilePwdAsync(this.context, this.responseHandler, this.payPwd, qid, this.pcCookie, this.ucCookie);
                }
            }
        }
    }

    /** A missing input: the caller hears it as a local error. */
    private void missingInput(String what) {
        PayLog.error("VerifyMobilePwd", what);
        // Relies on verify having stored the callback first.
        this.callback.onResult(PayStatus.LOCERROR, null, what);
    }
}
