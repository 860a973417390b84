package com.qihoo.gamecenter.sdk.pay;

import com.qihoo.gamecenter.sdk.pay.credit.CreditConfig;
import com.qihoo.gamecenter.sdk.pay.view.APayContainer;

/** What a payment leaves behind for the user: dropped when the cashier exits or the login is no longer valid. */
public enum PayManager {
    INSTANCE;

    public void clear() {
        CreditConfig.reset();
        APayContainer.heepayOrderId = null;
        APayContainer.wapOrderId = null;
    }
}
