package com.qihoo.gamecenter.sdk.pay.sign;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.StatReporter;
import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.common.res.ResourceHelper;
import com.qihoo.gamecenter.sdk.common.res.ResourceHelper.ResourceKey;
import com.qihoo.gamecenter.sdk.common.stat.StatHelper;
import com.qihoo.gamecenter.sdk.common.task.HttpCallback;
import com.qihoo.gamecenter.sdk.pay.PayTypes.PayCallback;
import com.qihoo.gamecenter.sdk.pay.PayTypes.PayStatus;
import com.qihoo.gamecenter.sdk.pay.checkout.PayHelper;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;
import com.qihoo.gamecenter.sdk.pay.component.CouponManager;
import com.qihoo.gamecenter.sdk.pay.task.DaikouOrderTask;
import com.qihoo.gamecenter.sdk.pay.view.APayContainer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipaySigner {

    private Intent intent;
    private PayCallback callback;
    private Activity activity;
    private boolean daikouMode;
    private String extra;
    private APayContainer container;
    private String orderId;

    public AlipaySigner(APayContainer container, Activity activity, Intent intent, PayCallback callback, boolean daikouMode, String extra) {
        this.intent = intent;
        this.activity = activity;
        this.callback = callback;
        this.daikouMode = daikouMode;
        this.extra = extra;
        this.container = container;
    }

    public void requestOrder() {
        StatReporter.report(activity, true, "order_daikou_start", false, false, null);
        new DaikouOrderTask(activity, intent, daikouMode, extra).execute(new HttpCallback() {
            @Override
            public void onResult(int code, String result, JSONObject jsonObj) {
                // The flag key joins a fixed prefix with the user id, so each user has their own
                // flag. The flag only decides whether the sign_failed events are sent.
                boolean isSignedDaikou = FlagStore.getBoolean(
                        activity,
                        "IsSignAliPayDaiKou" + intent.getStringExtra("qihoo_user_id"), false);
                PayLog.log("ALiPayQuick", "\nOrder Info: \n", jsonObj);
                // This fires on every reply, before the status-specific result, so the callback
                // always receives at least two calls.
                callback.onResult(true, null);

                // A non-zero code means the request itself failed. The raw result string is passed
                // on as the message.
                if (code != 0) {
                    callback.onResult(PayStatus.LOCERROR, "", result);
                    StatReporter.report(activity, true, "order_daikou_fail", true, false, result);

                } else {
                    // Integer.MAX_VALUE is the starting value, so a null jsonObj can never match 0
                    // or any known code and ends in the generic failure branch. Note that optInt
                    // returns 0 when error_code is absent, so a reply without that key counts as
                    // success.
                    int errorCode = Integer.MAX_VALUE;
                    String errorMessage = "";
                    if (jsonObj != null) {
                        errorCode = jsonObj.optInt("error_code");
                        errorMessage = jsonObj.optString("error");
                        PayLog.log("ALiPayQuick", "下单请求结果：" + jsonObj.toString());
                        // Stored in the field; optString gives an empty string when order_id is
                        // missing, which the emptiness checks below rely on.
                        orderId = jsonObj.optString("order_id");
                    }

                    if (errorCode == 0) { //0 下单成功
                        String paydata = jsonObj.optString("paydata");
                        JSONObject paydataObj = null;
                        // If parsing fails, the exception is only printed and paydataObj stays
                        // null.
                        try {
                            paydataObj = new JSONObject(paydata);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A success code still needs both a non-empty paydata and a non-empty
                        // order id; otherwise the result is reported as an order failure.
                        if (TextUtils.isEmpty(paydata) || TextUtils.isEmpty(orderId)) {
                            PayLog.log("ALiPayQuick", "下单失败：errCode=0，但其他数据异常");
                            callback.onResult(PayStatus.ORDER_FAILURE, "", ResourceHelper.getString(ResourceKey.order_num_achieve_fail));
                            if (isSignedDaikou) {
                                StatHelper.onEvent(activity,
                                        "360sdk_pay_alipay_daikou_sign_failed",
                                        StatHelper.createParam("PayFailedReason", "订单相关数据为空"));
                            }
                            StatReporter.report(activity, true, "order_daikou_fail", true, false, "订单相关数据为空");

                        } else {
                            PayLog.log("ALiPayQuick", "下单成功");
                            String url = paydataObj.optString("sign_url");
                            PayLog.log("ALiPayQuick", "下单成功,sign_url=" + url);
                            // With no sign_url, no signing step is needed, so SUCCESS and the
                            // order id are reported at once.
                            if (TextUtils.isEmpty(url)) {
                                callback.onResult(PayStatus.SUCCESS, orderId, "");
                                StatHelper.onEvent(activity, "360sdk_pay_alipay_daikou_sign_success");
                            } else {
                                // The order-id callback fires only when the signing page was
                                // launched. If it returns false, this path sends no further
                                // result.
                                if (openAlipaySign(url)) {
                                    callback.onResult(orderId, true, "");
                                }
                            }
                            // This success stat is sent whether or not the signing page opened.
                            StatReporter.report(activity, true, "order_daikou_succ", true, true, null);
                        }

                    } else {
                        PayLog.log("ALiPayQuick", "下单失败");
                        if (isSignedDaikou) {
                            StatHelper.onEvent(activity,
                                    "360sdk_pay_alipay_daikou_sign_failed",
                                    StatHelper.createParam("PayFailedReason", errorCode + "：" + errorMessage));
                        }
                        // These two codes map to ORDER_FAILURE and pass on the server's own error
                        // text.
                        if (errorCode == 400 ||
                                errorCode == 4009909) {
                            callback.onResult(PayStatus.ORDER_FAILURE, "", jsonObj.optString("error"));
                            StatReporter.report(activity, true, "order_daikou_fail", true, false, "登录失效");

                        } else if (
                                errorCode == 4010201 ||
                                        errorCode == 4010202) {
                            callback.onResult(PayStatus.TOKEN_INVALID, "", "登录已失效,请重新登录");
                            StatReporter.report(activity, true, "order_daikou_fail", true, false, "登录失效");

                        } else if (
                                errorCode == 4009911 ||
                                        errorCode == 4009912 ||
                                        errorCode == 4009914 ||
                                        errorCode == 4009913) {
                            callback.onResult(PayStatus.QT_INVALID, "", "登录已失效,请重新登录");
                            StatReporter.report(activity, true, "order_daikou_fail", true, false, "登录失效");

                        } else {
                            // For any unlisted code, a known order id gives FAILURE and a missing
                            // one gives ORDER_FAILURE; both carry the server message.
                            if (!TextUtils.isEmpty(orderId)) {
                                callback.onResult(PayStatus.FAILURE, "", errorMessage);
                            } else {
                                callback.onResult(PayStatus.ORDER_FAILURE, "", errorMessage);
                            }
                            StatReporter.report(activity, true, "order_daikou_fail", true, false, "未知错误");
                        }
                    }
                }
            }
        }, extra);
    }

    /** Opens Alipay's signing page; false when it can't (no Alipay app), and the container isn't left signing. */
    private boolean openAlipaySign(String url) {
        // Sent before any check, so it also counts the attempts that return false.
        StatReporter.report(activity, true, "pay_daikou_start", false, false, null);

        if (null == activity) {
            return false;
        }

        if (!PayHelper.isPackageInstalled(activity, "com.eg.android.AlipayGphone")) {
            ToastUtil.show(activity, "您需要先安装支付宝钱包才能授权", android.widget.Toast.LENGTH_SHORT, android.view.Gravity.BOTTOM);
            return false;
        }

        // The signing flag is set only after the activity and package checks pass.
        if (container != null) {
            container.setSigning(true);
        }

        CouponManager.INSTANCE.show(activity, "正在跳转去支付宝签约...");

        try {
            // The sign URL is GBK-percent-encoded and embedded as the url query value of the
            // alipays scheme URI. If the encoding throws, no activity starts, yet the method still
            // returns true.
            url = "alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(url, "GBK");
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }
}
