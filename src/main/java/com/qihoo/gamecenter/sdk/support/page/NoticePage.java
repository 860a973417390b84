/*
 * Shows one notice as a two-row list. load puts a user_id in the intent when it is missing,
 * NoticeTask turns the intent's extras into query parameters, and the callback picks an error, an
 * empty notice or the notice's title and content.
 */
package com.qihoo.gamecenter.sdk.support.page;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.task.ResultCallback;
import com.qihoo.gamecenter.sdk.support.notice.task.NoticeTask;

import java.util.Arrays;

import org.json.JSONObject;

/** The game's notice (function 2068): the notice of the type the intent names (type_id) for the user, as a page. */
public class NoticePage extends ListPage {
    @Override
    protected String getTitle() {
        return "公告";
    }

    @Override
    protected void load() {
        // A user_id already in the intent wins. The cookie id is added only when it is non-empty,
        // so a request with no logged-in user carries no user_id.
        if (!intent.hasExtra("user_id") && !TextUtils.isEmpty(CookieManager2.getQihooUserId())) {
            intent.putExtra("user_id", CookieManager2.getQihooUserId());
        }
        new NoticeTask(activity, intent).start(new ResultCallback() {
            @Override
            public void onResult(String result, Context context) {
                super.onResult(result, context);
                JSONObject answer = parseResult();
                JSONObject notice = answer == null ? null : answer.optJSONObject("notice");
                // A missing error_code reads as -1, so only an explicit 0 counts as success. For
                // example, {"error_code":0} with no notice shows "暂无公告".
                if (answer == null || answer.optInt("error_code", -1) != 0) {
                    showError(answer == null ? "网络错误" : answer.optString("error_msg"));
                } else if (notice == null) {
                    showRows(Arrays.asList("暂无公告"));
                } else {
                    showRows(Arrays.asList(notice.optString("title"), notice.optString("content")));
                }
            }
        });
    }
}
