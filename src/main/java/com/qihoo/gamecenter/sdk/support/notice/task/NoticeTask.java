/*
 * Requests a notice with a GET built from the app key plus optional intent extras. start passes
 * the caller's ResultCallback to the inherited execute, which takes the URL from buildUrl.
 */
package com.qihoo.gamecenter.sdk.support.notice.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.task.GetRequestTask;
import com.qihoo.gamecenter.sdk.common.task.ResultCallback;

/** The game's notice of a type for the user; the server answers {"error_code":0,"notice":{"title","content"}}. */
public class NoticeTask extends GetRequestTask {
    private final Intent intent;

    public NoticeTask(Context context, Intent intent) {
        super(context);
        this.intent = intent;
    }

    @Override
    protected String buildUrl() {
        Uri.Builder url = Uri.parse("https://mgame.gamecenter.example/sdk/notice").buildUpon()
                .appendQueryParameter("app_key", NetworkUtils.getAppKey(context));
        // type_id and user_id are each appended only when the intent has that extra, so a missing
        // one is left out of the query rather than sent empty.
        for (String name : new String[]{"type_id", "user_id"}) {
            if (intent.hasExtra(name)) {
                url.appendQueryParameter(name, intent.getStringExtra(name));
            }
        }
        return url.toString();
    }

    public void start(ResultCallback callback) {
        execute(callback);
    }
}
