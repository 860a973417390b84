package com.qihoopp.qcoinpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Qihoo's QCoin (360 coin) SDK, a billing SDK. Its pages are not shown: each call answers on
 * the main thread as the SDK does, by the broadcast packageName + caller (orders, passwords) or the handler
 * (password checks). Without the user's Q and T cookies it answers pc_error_code 1008. An order stays
 * unpaid (create_order_state 1) unless a test's own setPaid(true) says paid; a password is set only with
 * what a test's own typePassword gave as the user's typing.
 */
public class QcoinUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, String> passwords = new HashMap<String, String>();
    private static boolean paid;
    private static String typed;

    /** The SDK's packed images for its pages: no page is shown here. */
    public static void setResFullPath(String path) {
    }

    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void typePassword(String password) {
        typed = password;
    }

    public static void createOrderProcess(Activity activity, String yuan, String appExt, String s1, String s2,
                                          String qid, String qCookie, String tCookie, String caller, String msg) {
        Intent answer = answerFor(qCookie, tCookie);
        if (answer.getStringExtra("pc_error_code").equals("0")) {
            answer.putExtra("create_order_state", paid ? 0 : 1);
            answer.putExtra("qcoin_trade_id", paid ? "qc" + UUID.randomUUID() : "");
            answer.putExtra("error_msg", paid ? "" : "未支付");
        }
        send(activity, caller, answer);
    }

    public static void setMobilePwd(Activity activity, String qid, String pc, String uc, boolean reset,
                                    String caller, String s) {
        Intent answer = answerFor(pc, uc);
        if (answer.getStringExtra("pc_error_code").equals("0")) {
            if (typed != null) {
                passwords.put(qid, typed);
            }
            answer.putExtra("set_state", typed != null ? 300 : reset ? 600 : 500);
            answer.putExtra("man_state", 0);
            typed = null;
        }
        send(activity, caller, answer);
    }

    public static void verifyQCoinMobilePwdAsync(Context context, final QcoinBaseResponseHandler handler, String pwd,
                                                 String qid, String pc, String uc) {
        final JSONObject json = new JSONObject();
        try {
            String saved = passwords.get(qid);
            String code = TextUtils.isEmpty(pc) || TextUtils.isEmpty(uc) ? "1008"
                    : saved == null ? "2537" : !saved.equals(pwd) ? "2545" : "0";
            json.put("pc_error_code", code).put("uc_error_code", "0");
            if (code.equals("0")) {
                json.put("token", UUID.randomUUID().toString());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess(null, json);
            }
        });
    }

    private static Intent answerFor(String qCookie, String tCookie) {
        boolean loggedIn = !TextUtils.isEmpty(qCookie) && !TextUtils.isEmpty(tCookie);
        return new Intent().putExtra("pc_error_code", loggedIn ? "0" : "1008").putExtra("uc_error_code", "0");
    }

    private static void send(final Activity activity, String caller, final Intent answer) {
        answer.setAction(activity.getPackageName() + caller).setPackage(activity.getPackageName());
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                activity.sendBroadcast(answer);
            }
        });
    }
}
