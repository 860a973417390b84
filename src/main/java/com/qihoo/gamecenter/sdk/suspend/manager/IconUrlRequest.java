/*
 * Fetches the float icon's image URL from the icon endpoint, with the same base parameters and
 * answer check as the menu request, and hands the callback an IconUrlInfo or null.
 */
package com.qihoo.gamecenter.sdk.suspend.manager;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.async.task.BaseTask;
import com.qihoo.gamecenter.sdk.common.async.task.TaskResult;
import com.qihoo.gamecenter.sdk.common.http.HttpRequestExecutor;
import com.qihoo.gamecenter.sdk.suspend.base.api.ApiConfig;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatWindowMenu;

import org.json.JSONObject;

/** The float icon's image URL the server sets for the game: {"errno":0,"data":{"icon_url":…}}. */
public class IconUrlRequest {

    public interface Callback {
        /** null when the server gives none. */
        void onIconUrlLoaded(IconUrlInfo iconUrlInfo);
    }

    public static class IconUrlInfo {
        public String iconUrl;
    }

    public static void requestIconUrl(Context context, final Callback callback) {
        HttpRequestExecutor.execute(context, ApiConfig.ICON_API, FloatWindowMenu.baseParams(context), new BaseTask() {
            @Override
            public void onRequestFinished(TaskResult result) {
                // FloatWindowMenu.data gives null for a failed request, an unparsable body or a
                // nonzero errno, so all three reach the callback as null.
                JSONObject data = FloatWindowMenu.data(result);
                IconUrlInfo info = null;
                if (data != null) {
                    info = new IconUrlInfo();
                    // A data object without icon_url still gives an info, with an empty URL.
                    info.iconUrl = data.optString("icon_url");
                }
                callback.onIconUrlLoaded(info);
            }
        }, null, true);
    }
}
