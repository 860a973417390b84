package com.qihoo.gamecenter.sdk.pay.checkout;

/**
 * A cashier step's result: its code (65312 pay password set, 65313 / 65314 360-coin order not made, 0 made),
 * nothing or the step's data, and its value (the set flag, the 360-coin trade id).
 */
public interface ResultListener<T> {
    void onResult(int code, Object data, T value);
}
