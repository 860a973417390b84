package com.qihoo.gamecenter.sdk.pay.view;

import android.content.Intent;

/** A pay page shown in place of the cashier: it takes the activity's results and lifecycle. */
public interface PayView {
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void onPause();

    void onResume();

    void onBackPressed();
}
