/*
 * Fetches the cashier notice through GetRequestTask. The URL's only query parameter is the app
 * key, which is read from NetworkUtils each time buildUrl runs.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.task.GetRequestTask;

/** The cashier's notice line: {"error_code":0,"data":{"msg","url"}} for the game (execute(ResultListener2)). */
public class NoticeTask extends GetRequestTask {
    public NoticeTask(Context context) {
        super(context);
    }

    @Override
    protected String buildUrl() {
        return "https://api.gamepay.example/notice/cashier.json?app_key=" + NetworkUtils.getAppKey(context);
    }
}
