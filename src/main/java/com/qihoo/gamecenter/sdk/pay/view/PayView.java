/*
 * Builds the bank-card pay page in code and runs it in steps around one shared order id. First the
 * bound card is shown. The code button makes the order on its first press and then asks for the
 * SMS code. The confirm button needs that order and the typed code, and the mobile pay password
 * when its switch is on, before ConfirmPayTask pays. Every ending goes through finishWith:
 * error_code 0 on success, 1 on a failed order or payment, -1 on back.
 */
package com.qihoo.gamecenter.sdk.pay.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.common.res.ResourceHelper;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.pay.PayTypes;
import com.qihoo.gamecenter.sdk.pay.checkout.PayFlow;
import com.qihoo.gamecenter.sdk.pay.checkout.PayHelper;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;
import com.qihoo.gamecenter.sdk.pay.credit.CreditConfig;
import com.qihoo.gamecenter.sdk.pay.credit.SwitchConfig;
import com.qihoo.gamecenter.sdk.pay.password.MobilePwdVerifier;
import com.qihoo.gamecenter.sdk.pay.task.ConfirmPayTask;
import com.qihoo.gamecenter.sdk.pay.task.GetVerifyCodeTask;
import com.qihoo.gamecenter.sdk.pay.weixin.OrderRequestTask;

import java.util.List;

import org.json.JSONObject;

/**
 * The pay page (1032) of the cashier's other pay types: the order the intent carries (pay_amount, coupon) is
 * made with its bank_code and paid with the user's bound bank card (CreditConfig): the SMS code sent to the
 * card's phone, then the payment confirmed with it (and the mobile pay password when its switch is on). The
 * outcome goes back to the cashier as the result's error_code (request 108); back cancels.
 */
public class PayView extends LinearLayout {
    private final Activity activity;
    private final Intent intent;
    private final TextView cardView;
    private final EditText codeEdit;
    /**
     * Null unless the mobile pay password switch was on when the page was built. confirm uses that
     * null to skip the password check.
     */
    private EditText pwdEdit;
    /**
     * The paying card. It is null until showCard finds one, and sendCode refuses to act while it
     * is null.
     */
    private JSONObject card;
    /**
     * Set from the first successful order answer and reused, so later code requests do not make a
     * new order.
     */
    private String orderId;

    public PayView(Activity activity, Intent intent) {
        super(activity);
        this.activity = activity;
        this.intent = intent;
        setOrientation(VERTICAL);
        TextView orderView = new TextView(activity);
        // The pay_amount extra is in fen and is shown divided by 100, labelled as yuan.
        String order = "支付金额：" + NetworkUtils.parseAmount(intent.getStringExtra(PayFlow.INTENT_FIELD_PAY_AMOUNT)) / 100 + "元";
        // The coupon part is added only when the intent carries a coupon id.
        if (!TextUtils.isEmpty(intent.getStringExtra(PayFlow.INTENT_FIELD_COUPON_ID))) {
            order += "，代金券：" + NetworkUtils.parseAmount(intent.getStringExtra(PayFlow.INTENT_FIELD_COUPON_AMOUNT)) / 100 + "元";
        }
        orderView.setText(order);
        addView(orderView);
        cardView = new TextView(activity);
        cardView.setText("正在查询银行卡...");
        addView(cardView);
        codeEdit = new EditText(activity);
        codeEdit.setHint("短信验证码");
        addView(codeEdit);
        addButton("获取验证码", v -> sendCode());
        // The switch is read only once here, so a later change does not add or remove the field on
        // this page.
        if (SwitchConfig.isSwitchOn()) {
            pwdEdit = new EditText(activity);
            pwdEdit.setHint("支付密码");
            addView(pwdEdit);
        }
        addButton("确认支付", v -> confirm());

        // While CreditConfig reports loading, the cards it already holds are shown at once.
        // Otherwise a user_query load starts, and showCard runs in its callback whatever the
        // result.
        if (CreditConfig.isLoading()) {
            showCard();
        } else {
            CreditConfig.loadBindCards(activity, CookieManager2.getQihooUserId(), intent.getStringExtra("access_token"),
                    "user_query", (code, msg, result) -> showCard());
        }
    }

    private void addButton(String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        addView(button);
    }

    /** The first bound card pays. */
    private void showCard() {
        List cards = CreditConfig.getBindCards();
        // Only the first card is used. With no cards the page says so and card stays null.
        card = cards.isEmpty() ? null : (JSONObject) cards.get(0);
        cardView.setText(card == null ? "没有已绑定的银行卡" : "银行卡：" + card.optString("bank") + "，验证码发送至" + card.optString("card_phone"));
    }

    /** The order is made once, then the SMS code is sent for it to the card's phone. */
    private void sendCode() {
        if (card == null) {
            ToastUtil.show(activity, "没有已绑定的银行卡");
            return;
        }
        // Once an order exists, a second press only requests the code again.
        if (orderId != null) {
            requestCode();
            return;
        }
        new OrderRequestTask(activity, (code, msg, json) -> {
            PayLog.info("PayView", "下单结果：", json);
            // The order counts as made only when json is present, error_code is exactly 0 (a
            // missing one reads as -1) and order_id is non-empty. Otherwise the server's error or
            // a fallback text is shown and the page ends with 1.
            if (json == null || json.optInt("error_code", -1) != 0 || TextUtils.isEmpty(json.optString("order_id"))) {
                ToastUtil.show(activity, json == null || TextUtils.isEmpty(json.optString("error"))
                        ? ResourceHelper.getString(ResourceHelper.ResourceKey.order_num_achieve_fail) : json.optString("error"));
                finishWith(1);
                return;
            }
            orderId = json.optString("order_id");
            requestCode();
        }).execute(PayHelper.buildPayUrl(activity, intent, false));
    }

    private void requestCode() {
        // getInterval gives the seconds left for this order before another code may be asked for.
        // While that is positive, the press only shows the wait.
        long wait = GetVerifyCodeTask.VerifyResponse.getInterval(orderId);
        if (wait > 0) {
            ToastUtil.show(activity, wait + "秒后可重新获取验证码");
            return;
        }
        new GetVerifyCodeTask(activity, intent, new HttpAsyncTask.HttpCallback<GetVerifyCodeTask.VerifyResponse>() {
            @Override
            public void onResult(int code, String msg, GetVerifyCodeTask.VerifyResponse response) {
                // A null response is shown as a network failure. The page stays open either way,
                // so the user can press again.
                ToastUtil.show(activity, response == null ? "网络环境不通"
                        : response.getErrorCode() == 0 ? "验证码已发送" : response.getError());
            }
        }).execute(orderId, card.optString("card_phone"));
    }

    private void confirm() {
        final String smsCode = codeEdit.getText().toString().trim();
        // Stops here when there is no order yet or the code is empty, since ConfirmPayTask is run
        // with both.
        if (orderId == null || TextUtils.isEmpty(smsCode)) {
            ToastUtil.show(activity, "请输入短信验证码");
            return;
        }
        if (pwdEdit == null) {
            confirmPay(smsCode);
            return;
        }
        if (TextUtils.isEmpty(pwdEdit.getText())) {
            ToastUtil.show(activity, "请输入支付密码");
            return;
        }
        // The password is put on the same intent that is handed to the verifier and later to
        // ConfirmPayTask.
        intent.putExtra("pay_pwd", pwdEdit.getText().toString());
        new MobilePwdVerifier(activity).verify(intent, (status, id, msg) -> {
            // Only the success status goes on to payment. Any other status shows the
            // wrong-password message and the page stays open.
            if (status == PayTypes.PayStatus.VERIFY_MOBILE_PAY_PWD_SUCCESS) {
                confirmPay(smsCode);
            } else {
                ToastUtil.show(activity, "支付密码错误");
            }
        });
    }

    private void confirmPay(String smsCode) {
        new ConfirmPayTask(activity, intent, new HttpAsyncTask.HttpCallback<ConfirmPayTask.ConfirmPayResult>() {
            @Override
            public void onResult(int code, String msg, ConfirmPayTask.ConfirmPayResult result) {
                PayLog.info("PayView", "确认支付：", orderId, " ", result != null && result.isSuccess());
                // Success ends with 0. A null result shows the callback's msg, otherwise the
                // server's error message is shown, and either way the page ends with 1 instead of
                // allowing a retry.
                if (result != null && result.isSuccess()) {
                    finishWith(0);
                    return;
                }
                ToastUtil.show(activity, result == null ? msg : result.getErrorMessage());
                finishWith(1);
            }
        }).execute(orderId, smsCode, "");
    }

    /** The outcome for the cashier, which calls the game back with it. */
    private void finishWith(int code) {
        // RESULT_OK is sent for every outcome, so only error_code tells success (0), failure (1)
        // and back (-1) apart.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("error_code", code));
        activity.finish();
    }

    /** The page opens nothing of its own. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onBackPressed() {
        // Back counts as a cancel and reports -1.
        finishWith(-1);
    }
}
