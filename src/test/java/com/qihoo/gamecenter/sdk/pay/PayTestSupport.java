package com.qihoo.gamecenter.sdk.pay;

import android.app.Activity;
import android.content.Intent;

import com.heepay.plugin.api.HPlugin;
import com.qihoo.gamecenter.sdk.pay.credit.SwitchConfig;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.StandInServer;
import com.qihoopp.qcoinpay.QcoinUtil;

/** The pay tests' start: the game's host and its login are Containers', pay's own are the switches, billing and order. */
public final class PayTestSupport {
    private PayTestSupport() {
    }

    /**
     * The stand-in servers, the host with the SDK started and user 2001 logged in (qid 2001, token tok-1); no payment
     * under way, the pay password switch off, and the billing stand-ins (360 coin, Heepay) unpaid.
     */
    public static Activity login() throws Exception {
        StandInServer.start();
        Activity host = Containers.host();
        Containers.logIn(host);
        // PayManager.INSTANCE is a single shared instance, so a payment left over from an earlier
        // test is cleared here before each test starts.
        PayManager.INSTANCE.clear();
        SwitchConfig.setSwitch(0);
        QcoinUtil.setPaid(false);
        HPlugin.setPaid(false);
        return host;
    }

    /** A pay order of the game: user 2001, the amount in fen. */
    public static Intent order(String amount) {
        // The token and user id match what login() sets up. Tests add pay_amount, bank_code or
        // pay_pwd on top as needed; "600" fen is 6 yuan.
        return new Intent().putExtra("function_code", 1025).putExtra("amount", amount)
                .putExtra("access_token", "tok-1").putExtra("qihoo_user_id", "2001")
                .putExtra("app_user_name", "player one").putExtra("app_order_id", "order-9")
                .putExtra("product_name", "gems").putExtra("notify_uri", "https://game.example/notify");
    }
}
