package com.qihoo.gamecenter.sdk.pay.checkout;

import android.view.View;

/** The user finished entering a value in a cashier view. */
public interface EditDoneListener {
    void onEditDone(int code, View view, Object... args);
}
