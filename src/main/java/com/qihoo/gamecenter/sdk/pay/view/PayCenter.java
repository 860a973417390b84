package com.qihoo.gamecenter.sdk.pay.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.pay.PayType;
import com.qihoo.gamecenter.sdk.pay.checkout.PayFlow;
import com.qihoo.gamecenter.sdk.pay.checkout.PayTypeStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cashier: the amount, the pay types the server lists (those the game allows, pay_type_definition, or
 * the one its function pays with), the last used one chosen, and the pay button (APayContainer).
 */
public class PayCenter extends LinearLayout {
    private final Activity activity;
    private final Intent intent;
    private final TextView amountView;
    private final APayContainer container;

    public PayCenter(Activity activity, Intent intent, ArrayList coupons) {
        super(activity);
        this.activity = activity;
        this.intent = intent;
        setOrientation(VERTICAL);
        amountView = new TextView(activity);
        addView(amountView);
        RadioGroup typeGroup = new RadioGroup(activity);
        addView(typeGroup);
        container = new APayContainer(activity, intent);
        addView(container);

        String[] allowed = intent.getStringArrayExtra("pay_type_definition");
        String only = PayTypeStore.typeForCode(intent.getIntExtra("function_code", 0));
        String last = FlagStore.getString(activity, "last_pay_type");
        // The function's single type wins over pay_type_definition. With neither, every type the
        // server lists is offered.
        List<String> wanted = only != null ? Arrays.asList(only) : allowed != null ? Arrays.asList(allowed) : null;
        for (final PayType type : PayTypeStore.loadPayTypes(activity, intent)) {
            if (wanted != null && !wanted.contains(type.getTypeId())) {
                continue;
            }
            RadioButton button = new RadioButton(activity);
            button.setText(type.getName());
            button.setTag(type.getTypeId());
            // Checking a button sets the container's pay type, so the two always agree.
            button.setOnCheckedChangeListener((view, checked) -> {
                if (checked) {
                    container.setPayType(type);
                }
            });
            // Added first because RadioGroup gives the button its id on adding; check() needs that
            // id.
            typeGroup.addView(button);
            // The first button is checked, then the last used one if it is listed. If it isn't,
            // the first stays.
            if (typeGroup.getCheckedRadioButtonId() == View.NO_ID || type.getTypeId().equals(last)) {
                typeGroup.check(button.getId());
            }
        }
    }

    /** The amount the user entered (fen), 0 for the order's own. */
    public void setUserInputAmount(long amount) {
        // Zero or less keeps the order's own amount.
        if (amount > 0) {
            intent.putExtra(PayFlow.INTENT_FIELD_AMOUNT, String.valueOf(amount));
        }
        // Fen to yuan: the amount divided by 100.
        amountView.setText("支付金额：" + NetworkUtils.parseAmount(intent.getStringExtra(PayFlow.INTENT_FIELD_AMOUNT)) / 100 + "元");
    }

    public APayContainer getActiveContainer() {
        return container;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        container.handleActivityResult(requestCode, resultCode, data);
    }

    /** Nothing to keep: the order lives in the intent. */
    public void onPause() {
    }

    public void onResume() {
        container.onResume();
    }

    /** Back asks first (the exit dialog, cancel on exit): the cashier doesn't just close. */
    public boolean isBackAllowed() {
        // Always false; the exit dialog decides whether the cashier closes.
        PayFlow.showExitPayDialog(activity, true, -1, true);
        return false;
    }
}
