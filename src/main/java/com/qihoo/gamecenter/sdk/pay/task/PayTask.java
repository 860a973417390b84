package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.support.systemmessage.task.BaseTask;

import java.util.Map;

/**
 * A pay-server request in the k/d form (BaseTask: the user, app key and time with the request's own
 * parameters, signed and encrypted). execute(qid, values...) sends the values under the task's names; the
 * decrypted answer's content is parsed by the task and handed to the caller's callback.
 */
abstract class PayTask extends BaseTask {
    private final String path;
    private final String[] names;

    @SuppressWarnings("unchecked")
    PayTask(Context context, HttpAsyncTask.HttpCallback callback, String path, String... names) {
        super(context, callback::onResult);
        this.path = path;
        this.names = names;
    }

    @Override
    protected String getUrl() {
        return "https://api.gamepay.example" + path;
    }

    @Override
    protected void putParams(Map<String, String> params, String... args) {
        for (int i = 0; i < names.length; i++) {
            String value = getParam(i + 1, args);
            if (value != null) {
                params.put(names[i], value);
            }
        }
    }
}
