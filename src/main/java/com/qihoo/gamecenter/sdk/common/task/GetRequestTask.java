package com.qihoo.gamecenter.sdk.common.task;

import android.content.Context;
import android.os.AsyncTask;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;

/**
 * A GET run off the main thread (with the session's cookies); its whole answer, the HTTP layer's
 * {"error_code","error_msg","content"}, goes to a ResultListener2 on the main thread.
 */
public abstract class GetRequestTask {
    protected final Context context;

    protected GetRequestTask(Context context) {
        this.context = context;
    }

    protected abstract String buildUrl();

    public void execute(final ResultListener2 listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String url = buildUrl();
                final String response = new OkHttpExecuter(context).get(url);
                Logger.debug("GetRequestTask", url, " => ", response);
                OkHttpExecuter.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(response, context);
                    }
                });
            }
        });
    }
}
