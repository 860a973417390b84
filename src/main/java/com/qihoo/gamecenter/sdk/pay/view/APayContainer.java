/*
 * Holds the pay button and runs the payment for the pay type PayCenter last checked, writing the
 * amount and type into the shared order intent before handing it to the payer for that type. The
 * WeChat payer is given this object as its PayCallback. The 360-coin order answers through a
 * ResultListener, the Heepay plugin and the pay page through handleActivityResult, and the WAP
 * page through onResume. Outcomes handled here end in finishWith, which reports a code to the game
 * and closes the activity; the two invalid-login statuses show the exit dialog instead.
 * PayManager.clear also drops the two static order ids.
 */
package com.qihoo.gamecenter.sdk.pay.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.heepay.plugin.api.HPlugin;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.pay.Coupon;
import com.qihoo.gamecenter.sdk.pay.PayType;
import com.qihoo.gamecenter.sdk.pay.PayTypes;
import com.qihoo.gamecenter.sdk.pay.checkout.PayFlow;
import com.qihoo.gamecenter.sdk.pay.checkout.PayHelper;
import com.qihoo.gamecenter.sdk.pay.checkout.ResultListener;
import com.qihoo.gamecenter.sdk.pay.sign.AlipaySigner;
import com.qihoo.gamecenter.sdk.pay.task.QcoinOrderTask;
import com.qihoo.gamecenter.sdk.pay.task.SignStatusTask;
import com.qihoo.gamecenter.sdk.pay.weixin.WeixinPayer;

import java.util.ArrayList;

/**
 * The cashier's pay button and the payment it starts with the chosen pay type: Alipay (withhold), WeChat,
 * 360 coin, and the pay page (1032) for the others. The order is the intent's, its bank_code the type; the
 * outcome goes back to the game (execCallback) and the cashier closes.
 */
public class APayContainer extends LinearLayout implements PayTypes.PayCallback {
    /** The order WeChat pay handed to the Heepay plugin. */
    public static String heepayOrderId;
    /** The order WeChat pay opened in the WAP pay page. */
    public static String wapOrderId;

    public interface CouponCallback {
        void onCouponsLoaded(ArrayList<Coupon> coupons);
    }

    private final Activity activity;
    private final Intent intent;
    private final Button payButton;
    private PayType payType;
    private boolean signing;

    public APayContainer(Activity activity, Intent intent) {
        super(activity);
        this.activity = activity;
        this.intent = intent;
        payButton = new Button(activity);
        payButton.setText("立即支付");
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        addView(payButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPayType(PayType type) {
        payType = type;
        // type must be non-null; an empty button text falls back to the default label.
        payButton.setText(TextUtils.isEmpty(type.getButtonText()) ? "立即支付" : type.getButtonText());
    }

    private void pay() {
        if (payType == null) {
            ToastUtil.show(activity, "请选择支付方式");
            return;
        }
        String typeId = payType.getTypeId();
        // PayCenter reads this key to pre-check the same type next time.
        FlagStore.putString(activity, "last_pay_type", typeId);
        // The amount, which PayCenter.setUserInputAmount may have replaced, becomes the amount
        // paid, and the type id becomes the bank code the order carries.
        intent.putExtra(PayFlow.INTENT_FIELD_PAY_AMOUNT, intent.getStringExtra(PayFlow.INTENT_FIELD_AMOUNT));
        intent.putExtra(PayFlow.INTENT_FIELD_BANK_CODE, typeId);
        if ("zfb".equalsIgnoreCase(typeId)) {
            // Per-user flag: for user id 123 the key is IsSignAliPayDaiKou123. resumeSign sets it
            // once signing is confirmed, so later payments go straight to the withhold order.
            boolean signed = FlagStore.getBoolean(activity, "IsSignAliPayDaiKou" + intent.getStringExtra("qihoo_user_id"), false);
            new AlipaySigner(this, activity, intent, this, signed, typeId).requestOrder();
        } else if ("MOBILE_WEIXIN".equalsIgnoreCase(typeId)) {
            new WeixinPayer().startWeixinOrder(activity, PayHelper.buildPayUrl(activity, intent, false), this);
        } else if ("360bi".equalsIgnoreCase(typeId)) {
            QcoinOrderTask task = new QcoinOrderTask(activity, intent);
            task.setListener(new ResultListener<String>() {
                @Override
                public void onResult(int code, Object data, String tradeId) {
                    // Any nonzero code, including 65313 and 65314, counts as failure (1).
                    finishWith(code == 0 ? 0 : 1);
                }
            });
            task.submitOrder();
        } else {
            PayHelper.startPayPage(activity, intent);
        }
    }

    @Override
    public void onResult(PayTypes.PayStatus status, String orderId, String msg) {
        // Statuses other than the three named, VERIFY_MOBILE_PAY_PWD_SUCCESS among them, show msg
        // as a toast and finish as failure. The two invalid-login cases leave the cashier open
        // behind the exit dialog.
        switch (status) {
            case SUCCESS:
                finishWith(0);
                break;
            case TOKEN_INVALID:
                PayFlow.showExitPayDialog(activity, false, 4010201, true);
                break;
            case QT_INVALID:
                PayFlow.showExitPayDialog(activity, false, 4009911, true);
                break;
            default:
                ToastUtil.show(activity, msg);
                finishWith(1);
        }
    }

    public boolean isSigning() {
        return signing;
    }

    public void setSigning(boolean isSigning) {
        signing = isSigning;
    }

    /** Back from Alipay's signing: signed, the order is paid through the withhold; not signed, cancelled. */
    public void resumeSign() {
        new SignStatusTask(activity, new HttpAsyncTask.HttpCallback<SignStatusTask.SignStatusResponse>() {
            @Override
            public void onResult(int code, String msg, SignStatusTask.SignStatusResponse status) {
                // A sign URI that is still present means the user has not finished signing, so it
                // cancels with -1, the same as a failed check.
                if (status == null || !status.isSuccess() || !TextUtils.isEmpty(status.getSignUri())) {
                    finishWith(-1);
                    return;
                }
                // DaikouOrderTask reads these two extras as the order's token and account when in
                // daikou mode.
                intent.putExtra("daikou_token", status.getSignToken());
                intent.putExtra("daikou_acount_id", status.getSignAccountId());
                FlagStore.setBoolean(activity, "IsSignAliPayDaiKou" + intent.getStringExtra("qihoo_user_id"), true);
                // Repeats the Alipay order, now marked signed, with the bank code pay() stored.
                new AlipaySigner(APayContainer.this, activity, intent, APayContainer.this, true,
                        intent.getStringExtra(PayFlow.INTENT_FIELD_BANK_CODE)).requestOrder();
            }
        }).execute(intent.getStringExtra("qihoo_user_id"));
    }

    /** The Heepay plugin's answer, or the pay page's (1032: its error_code, in progress when none). */
    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == HPlugin.REQUEST_CODE) {
            heepayOrderId = null;
            // Null data, or any respCode other than 01, counts as failure (1).
            finishWith(data != null && "01".equals(data.getStringExtra("respCode")) ? 0 : 1);
        } else if (requestCode == 108) {
            // No data, or no error_code in it, gives -2 (in progress). Request codes other than
            // these two are ignored.
            finishWith(data == null ? -2 : data.getIntExtra("error_code", -2));
        }
    }

    /** Back from the WAP pay page: the payment's outcome is the game server's to tell (in progress). */
    void onResume() {
        // Both the order id and the flag must be set. Clearing both first keeps a later resume
        // from finishing a second time.
        if (wapOrderId != null && FlagStore.getBoolean(activity, "weixin_wap_pay", false)) {
            wapOrderId = null;
            FlagStore.putBoolean(activity, "weixin_wap_pay", false);
            finishWith(-2);
        }
    }

    private void finishWith(int code) {
        ((CallbackActivity) activity).execCallback(PayHelper.getPayResultMessage(code));
        activity.finish();
    }
}
