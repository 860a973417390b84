package com.qihoo.gamecenter.sdk.pay;

/** The pay results: one set of statuses and one callback the payers (Alipay, WeChat, 360 coin password) answer through. */
public class PayTypes {
    public enum PayStatus {
        SUCCESS, FAILURE, ORDER_FAILURE, LOCERROR, TOKEN_INVALID, QT_INVALID,
        VERIFY_MOBILE_PAY_PWD_SUCCESS, NO_MOBILE_PAY_PWD, MOBILE_PAY_PWD_ERROR, MOBILE_PAY_PWD_ERROR_LOCK
    }

    public interface PayCallback {
        /** The payment's (or the check's) outcome: the order id and a message or token. */
        void onResult(PayStatus status, String orderId, String msg);

        /** The same outcome under the WeChat payer's name. */
        default void onPayResult(PayStatus status, String orderId, String msg) {
            onResult(status, orderId, msg);
        }

        /** A request to the pay server has started. */
        default void onStart() {
        }

        /** The order request was answered (the outcome follows). */
        default void onResult(boolean answered, String msg) {
        }

        /** The order was made and is waiting for the user in another app (Alipay's withhold signing). */
        default void onResult(String orderId, boolean waiting, String msg) {
        }
    }
}
