package com.qihoo.gamecenter.sdk.common.task;

import android.content.Context;

/** A request's whole answer (the HTTP layer's {"error_code","error_msg","content"}), on the main thread. */
public interface ResultListener2 {
    void onResult(String response, Context context);
}
