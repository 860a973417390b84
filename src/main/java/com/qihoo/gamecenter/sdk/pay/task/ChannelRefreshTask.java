package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.common.task.HttpCallback;

import org.json.JSONObject;

/**
 * The pay channels the server offers for this order (the user, token and amount of the intent):
 * {"error_code":0,"pay_types":[...]} (PayTypeStore reads it). A server error is shown to the user unless silent.
 */
public class ChannelRefreshTask {
    private final Context context;
    private final Intent intent;
    /**
     * Silent by default: server errors are shown only after setSilent(false).
     */
    private boolean silent = true;

    public ChannelRefreshTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** listener gets the answer (code 0), or the error and no answer. */
    public void refresh(final HttpCallback listener, String st) {
        new PayTask(context, new HttpAsyncTask.HttpCallback<JSONObject>() {
            @Override
            public void onResult(int code, String msg, JSONObject content) {
                // With no content the transport code stands. Content without error_code counts as
                // -1, an error.
                int error = content == null ? code : content.optInt("error_code", -1);
                // Only on transport success do the server's code and message replace it. For
                // example, code 0 with error_code 3 reaches the listener as 3, and the error is
                // reported.
                if (code == 0 && error != 0) {
                    code = error;
                    msg = content.optString("error_msg");
                    NetworkUtils.reportServerError(context, code, msg, !silent);
                }
                // Content goes to the listener only with code 0.
                listener.onResult(code, msg, code == 0 ? content : null);
            }
        }, "/pay/channels.json", "access_token", "amount", "st") {
        }.execute(intent.getStringExtra("qihoo_user_id"), intent.getStringExtra("access_token"),
                intent.getStringExtra("amount"), st);
    }
}
