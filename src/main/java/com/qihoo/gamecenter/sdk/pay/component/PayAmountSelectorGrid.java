/*
 * Builds a vertical column of amount choices from string items. An item that parses to a positive
 * integer becomes a button labelled with its yuan value and the unit, and any other item becomes a
 * numeric field that uses the item as its hint. Button clicks and the field's editor action both
 * write the shared selected value, so the last choice wins. Only the field notifies the done
 * listener. setUnit has to be called before setPayAmountDataArray, because button labels are fixed
 * when they are built.
 */
package com.qihoo.gamecenter.sdk.pay.component;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.pay.checkout.EditDoneListener;

/**
 * The amounts to choose from (fen, shown in yuan with the unit); a non-number item ("其他") is a field for
 * the user's own amount in yuan. getEditPayAmount() is the chosen amount in fen, 0 when none.
 */
public class PayAmountSelectorGrid extends LinearLayout {
    private String unit = "";
    /**
     * The amount in fen; it stays 0 until a button is clicked or the field's action fires.
     */
    private int selected;
    private EditText customField;
    private EditDoneListener doneListener;

    public PayAmountSelectorGrid(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setPayAmountDataArray(String[] items) {
        removeAllViews();
        for (final String item : items) {
            // parse gives 0 for any non-number, so non-numbers and also zero or negative amounts
            // take the field branch.
            final int fen = parse(item);
            if (fen <= 0) {
                // When several items are non-numbers, each one adds a field, but only the last is
                // kept here.
                customField = new EditText(getContext());
                customField.setHint(item);
                customField.setInputType(InputType.TYPE_CLASS_NUMBER);
                customField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                customField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The typed value is whole yuan multiplied by 100 to get fen. Typing 25
                        // gives 2500, and empty or non-numeric text gives 0.
                        selected = parse(v.getText().toString()) * 100;
                        if (doneListener != null) {
                            doneListener.onEditDone(actionId, v);
                        }
                        // Returns true for every actionId, so the action is always consumed.
                        return true;
                    }
                });
                addView(customField);
            } else {
                Button button = new Button(getContext());
                // Integer division drops the fen part, so 1050 is shown as 10 followed by the
                // unit.
                button.setText(fen / 100 + unit);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selected = fen;
                    }
                });
                addView(button);
            }
        }
    }

    public void setEditViewDoneListener(EditDoneListener listener) {
        doneListener = listener;
    }

    public int getEditPayAmount() {
        return selected;
    }

    private static int parse(String text) {
        try {
            // trim lets a padded item like " 600 " parse. Decimals or values beyond int range
            // throw and give 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
