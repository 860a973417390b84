/*
 * Fetches the game's forum with a GET whose URL carries only the context's app key; the intent
 * handed to the constructor is not kept.
 */
package com.qihoo.gamecenter.sdk.support.bbs.task;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.task.GetRequestTask;

/** The game's forum; the server answers {"forum_url":…}. */
public class QueryForumTask extends GetRequestTask {
    public QueryForumTask(Context context, Intent intent) {
        super(context);
    }

    @Override
    protected String buildUrl() {
        return "https://mgame.gamecenter.example/internal/forum_query?app_key=" + NetworkUtils.getAppKey(context);
    }
}
