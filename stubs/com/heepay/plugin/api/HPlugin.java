package com.heepay.plugin.api;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Heepay pay plugin (a billing SDK; WeChat pay through Heepay). pay() opens the plugin's
 * page for a result (REQUEST_CODE) with the order "token,agentId,billNo,payType"; the page's answer is
 * answer(): respCode "01" paid only after a test's own setPaid(true), else "-1" (not paid).
 */
public class HPlugin {
    public static final int REQUEST_CODE = 0x4850;
    public static final String ACTION_PAY = "com.heepay.plugin.PAY";
    private static boolean paid;

    public static void pay(Activity activity, String orderInfo) {
        activity.startActivityForResult(new Intent(ACTION_PAY).putExtra("order_info", orderInfo), REQUEST_CODE);
    }

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** The result the plugin's page hands back to the activity that called pay(). */
    public static Intent answer() {
        return new Intent().putExtra("respCode", paid ? "01" : "-1").putExtra("respMsg", paid ? "支付成功" : "未支付");
    }
}
