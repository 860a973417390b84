package com.qihoo.gamecenter.sdk.pay.task;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.task.HttpCallback;
import com.qihoo.gamecenter.sdk.pay.checkout.PayHelper;
import com.qihoo.gamecenter.sdk.pay.weixin.OrderRequestTask;

/**
 * An Alipay withhold (daikou) order: the order URL of the intent with the bank code given to execute; in
 * daikou mode (the user has signed) it carries the signing's token and account (SignStatusTask), otherwise
 * the server answers a sign_url for the user to sign first. {"error_code","error","order_id","paydata"}.
 */
public class DaikouOrderTask {
    private final Activity activity;
    private final Intent intent;
    private final boolean daikouMode;

    public DaikouOrderTask(Activity activity, Intent intent, boolean daikouMode, String bankCode) {
        this.activity = activity;
        this.intent = intent;
        this.daikouMode = daikouMode;
    }

    public void execute(HttpCallback callback, String bankCode) {
        Intent order = (Intent) intent.clone();
        order.putExtra("bank_code", bankCode);
        if (daikouMode) {
            order.putExtra("order_token", intent.getStringExtra("daikou_token"));
            order.putExtra("token_id", intent.getStringExtra("daikou_acount_id"));
        }
        new OrderRequestTask(activity, callback).execute(PayHelper.buildPayUrl(activity, order, false));
    }
}
