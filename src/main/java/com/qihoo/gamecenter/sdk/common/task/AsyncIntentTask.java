package com.qihoo.gamecenter.sdk.common.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;

/**
 * A request made off the main thread from what an Intent carries (execute(...) starts it); its answer
 * text comes to onResult on the main thread.
 */
public abstract class AsyncIntentTask extends AsyncTask<String, Void, String> {
    protected final Context context;
    protected final Intent intent;
    /** Left to the subclass: what it keeps for the request (HistoryRecordTask keeps its request key here). */
    protected String errorMessage;

    protected AsyncIntentTask(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    protected abstract String doInBackgroundTask(String... params);

    @Override
    protected String doInBackground(String... params) {
        return doInBackgroundTask(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onResult(result);
    }

    protected void onResult(String json) {
        Logger.debug("AsyncIntentTask", getClass().getSimpleName(), " => ", json);
    }
}
