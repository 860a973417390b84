/*
 * Starts QcoinUtil's flow to set or reset the mobile pay password and takes its outcome from a
 * broadcast. setPayPassword checks cookies, user id and network, then registers SetResultReceiver
 * before it starts the flow. The receiver handles the broadcast, turns the password switch on for
 * set_state 300, unregisters itself and calls the listener with 65312 and 1. With no network the
 * listener gets 65312 and 0 instead.
 */
package com.qihoo.gamecenter.sdk.pay.password;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;
import com.qihoo.gamecenter.sdk.pay.checkout.ResultListener;
import com.qihoo.gamecenter.sdk.pay.credit.SwitchConfig;
import com.qihoopp.qcoinpay.QcoinUtil;

public class PayPasswordSetter {

    private Activity activity;
    private String pcCookie;
    private String ucCookie;
    private SetResultReceiver receiver;
    private ResultListener listener;

    public PayPasswordSetter(Context context) {
        // The context is cast to Activity, so a non-Activity context throws ClassCastException.
        this.activity = (Activity) context;
    }

    /**
     * A null cookie array or an empty user id shows a toast and returns without calling the
     * listener.
     */
    public void setPayPassword(boolean reset) {
        String[] arrayOfString = CookieManager2.getCookies();
        if (arrayOfString == null) {
            PayLog.info("SetPayPassWord", "qtCookies is null");
            ToastUtil.show(this.activity, "信息获取失败");
            return;
        }
        // Cookies keep everything after their first two characters; empty entries leave the fields
        // unchanged.
        if (!TextUtils.isEmpty(arrayOfString[0])) {
            this.pcCookie = arrayOfString[0].substring(2);
        }
        if (!TextUtils.isEmpty(arrayOfString[1])) {
            this.ucCookie = arrayOfString[1].substring(2);
        }
        String qid = CookieManager2.getQihooUserId();
        if (TextUtils.isEmpty(qid)) {
            ToastUtil.show(this.activity, "用户未登录");
            return;
        }
        if (NetworkUtils.isNetworkAvailable(this.activity)) {
            // The receiver is registered before the flow starts, and its action is the package
            // name plus the same "mg_is_caller" string passed here.
            registerReceiver();
            QcoinUtil.setMobilePwd(this.activity, qid, this.pcCookie, this.ucCookie, reset, "mg_is_caller", "");
            return;
        }
        ToastUtil.show(this.activity, "网络环境不通");
        // Only this no-network path reports 0 to the listener.
        if (this.listener != null)
            this.listener.onResult(65312, null, 0);

    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps at most one receiver; if registration throws, the field is reset to null so a later
     * call tries again.
     */
    private void registerReceiver() {
        if (this.receiver != null)
            return;
        try {
            IntentFilter localIntentFilter = new IntentFilter(this.activity.getPackageName() + "mg_is_caller");
            this.receiver = new SetResultReceiver();
            this.activity.registerReceiver(this.receiver, localIntentFilter);
            return;
        } catch (Exception localException) {
            localException.printStackTrace();
            this.receiver = null;
        }
    }

    /**
     * The field is cleared only when unregistering succeeds; after an exception it stays set, so
     * registerReceiver will not register again.
     */
    private void unregisterReceiver() {
        if (this.receiver != null) {
            try {
                this.activity.unregisterReceiver(this.receiver);
                this.receiver = null;
                return;
            } catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }

    private class SetResultReceiver extends BroadcastReceiver {
        private SetResultReceiver() {
        }

        /**
         * For pc error code 1008, ContainerActivity is started with action_code 4009911 as
         * single-top, the receiver is unregistered, and the listener is not called.
         */
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String pcErrorCode = bundle.getString("pc_error_code");
            String ucErrorCode = bundle.getString("uc_error_code");
            String errorMsg = bundle.getString("error_msg");
            PayLog.error("SetPayPassWord", "SetResultReceiver mPCErrorCode " + pcErrorCode);
            PayLog.error("SetPayPassWord", "SetResultReceiver mUCErrorCode " + ucErrorCode);
            PayLog.error("SetPayPassWord", "SetResultReceiver mErrorMsg " + errorMsg);
            if ("1008".equals(pcErrorCode)) {
                Intent containerIntent = new Intent();
                containerIntent.putExtra("action_code", 4009911);
                containerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                containerIntent.setClassName(PayPasswordSetter.this.activity, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
                PayPasswordSetter.this.activity.startActivity(containerIntent);
                PayPasswordSetter.this.unregisterReceiver();
                return;
            }
            // getInt yields 0 for a missing key, which falls into the no-op cases.
            int setState = bundle.getInt("set_state");
            int manState = bundle.getInt("man_state");
            PayLog.info("SetPayPassWord", "SetPayPawd onReceive-setState:" + setState);
            switch (setState) {

                case 0:
                    break;
                case 300:
                    // State 300 turns the switch on in memory and also stores 1 under
                    // "pay_pwd_switch" so it persists.
                    SwitchConfig.setSwitch(1);
                    FlagStore.putInt(context, "pay_pwd_switch", 1);
                    break;
                case 400:
                    break;
                case 500:
                    ToastUtil.show(PayPasswordSetter.this.activity, "设置密码失败");
                    break;
                case 600:
                    ToastUtil.show(PayPasswordSetter.this.activity, "重置密码失败");
                    break;
                default:
                    ToastUtil.show(PayPasswordSetter.this.activity, "未知情况");
                    break;
            }

            // Only manState 0, 700 and 800 pass silently; any other value shows a toast.
            switch (manState) {

                case 0:
                case 700:
                case 800:
                    break;
                default:
                    ToastUtil.show(PayPasswordSetter.this.activity, "未知情况");
            }
            PayLog.info("SetPayPassWord", "PreferenceConsts.PAY_PWD_SWITCH:" + FlagStore.getString(PayPasswordSetter.this.activity, "pay_pwd_switch"));
            // Every path past the 1008 check unregisters and reports 1, even after the failure
            // states 500 and 600.
            PayPasswordSetter.this.unregisterReceiver();
            if (PayPasswordSetter.this.listener != null)
                PayPasswordSetter.this.listener.onResult(65312, null, 1);
        }
    }
}
