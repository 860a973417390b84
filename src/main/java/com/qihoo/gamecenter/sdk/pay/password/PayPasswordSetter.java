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

    public PayPasswordSetter(Context paramContext) {
        this.activity = ((Activity) paramContext);
    }

    public void setPayPassword(boolean paramBoolean) {
        String[] arrayOfString = CookieManager2.getCookies();
        if (arrayOfString == null) {
            PayLog.info("SetPayPassWord", "qtCookies is null");
            ToastUtil.show(this.activity, "信息获取失败");
            return;
        }
        if (!TextUtils.isEmpty(arrayOfString[0])) {
            this.pcCookie = arrayOfString[0].substring(2);
        }
        if (!TextUtils.isEmpty(arrayOfString[1])) {
            this.ucCookie = arrayOfString[1].substring(2);
        }
        String str = CookieManager2.getQihooUserId();
        if (TextUtils.isEmpty(str)) {
            ToastUtil.show(this.activity, "用户未登录");
            return;
        }
        if (NetworkUtils.isNetworkAvailable(this.activity)) {
            registerReceiver();
            QcoinUtil.setMobilePwd(this.activity, str, this.pcCookie, this.ucCookie, paramBoolean, "mg_is_caller", "");
            return;
        }
        ToastUtil.show(this.activity, "网络环境不通");
        if (this.listener != null)
            this.listener.onResult(65312, null, 0);

    }

    public void setListener(ResultListener paramResultListener) {
        this.listener = paramResultListener;
    }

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

        public void onReceive(Context paramContext, Intent paramIntent) {
            Bundle localBundle = paramIntent.getExtras();
            String str1 = localBundle.getString("pc_error_code");
            String str2 = localBundle.getString("uc_error_code");
            String str3 = localBundle.getString("error_msg");
            PayLog.error("SetPayPassWord", "SetResultReceiver mPCErrorCode " + str1);
            PayLog.error("SetPayPassWord", "SetResultReceiver mUCErrorCode " + str2);
            PayLog.error("SetPayPassWord", "SetResultReceiver mErrorMsg " + str3);
            if ("1008".equals(str1)) {
                Intent localIntent = new Intent();
                localIntent.putExtra("action_code", 4009911);
                localIntent.setFlags(536870912);
                localIntent.setClassName(PayPasswordSetter.this.activity, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
                PayPasswordSetter.this.activity.startActivity(localIntent);
                PayPasswordSetter.this.unregisterReceiver();
                return;
            }
            int i = localBundle.getInt("set_state");
            int j = localBundle.getInt("man_state");
            PayLog.info("SetPayPassWord", "SetPayPawd onReceive-setState:" + i);
            switch (i) {

                case 0:
                    break;
                case 300:
                    SwitchConfig.setSwitch(1);
                    FlagStore.putInt(paramContext, "pay_pwd_switch", 1);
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

            switch (j) {

                case 0:
                case 700:
                case 800:
                    break;
                default:
                    ToastUtil.show(PayPasswordSetter.this.activity, "未知情况");
            }
            PayLog.info("SetPayPassWord", "PreferenceConsts.PAY_PWD_SWITCH:" + FlagStore.getString(PayPasswordSetter.this.activity, "pay_pwd_switch"));
            PayPasswordSetter.this.unregisterReceiver();
            if (PayPasswordSetter.this.listener != null)
                PayPasswordSetter.this.listener.onResult(65312, null, 1);
        }
    }
}
