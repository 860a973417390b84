/*
 * Lists the logged-in user's system messages through ListPage. load sets the manager's
 * list-showing flag, queries messages for the cookie user id, then fills the rows, and onClose
 * clears the flag. Because the flag is set in load and cleared only in onClose, it stays set for
 * the page's whole life, including after a failed query.
 */
package com.qihoo.gamecenter.sdk.support.page;

import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.support.systemmessage.SystemMessage;
import com.qihoo.gamecenter.sdk.support.systemmessage.SystemMessageManager;
import com.qihoo.gamecenter.sdk.support.systemmessage.task.BaseTask;
import com.qihoo.gamecenter.sdk.support.systemmessage.task.SystemMessageQueryTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's system messages (function 2059): the recent ones the message server gives, each marked read
 * once shown. While the list shows, the message pop-ups stop (SystemMessageManager.setListShowing).
 */
public class MessagePage extends ListPage {
    @Override
    protected String getTitle() {
        return "消息";
    }

    @Override
    protected void load() {
        final SystemMessageManager manager = SystemMessageManager.getInstance(activity);
        manager.setListShowing(true);
        new SystemMessageQueryTask(activity, new BaseTask.ResultCallback() {
            @Override
            public void onResult(int errCode, String errMsg, Object result) {
                // A null result means the query failed: the error shows and no id is committed as
                // read.
                if (result == null) {
                    showError(errMsg);
                    return;
                }
                List<String> lines = new ArrayList<String>();
                // The set drops repeated ids before they go to commitReadedMsgIds.
                Set<String> shown = new HashSet<String>();
                for (Object each : ((SystemMessageQueryTask.QueryResult) result).getMessages()) {
                    SystemMessage message = (SystemMessage) each;
                    lines.add(message.getTitle() + "\n" + message.getContent());
                    shown.add(message.getId());
                }
                // An empty result shows a placeholder and commits nothing. For example, three
                // messages give three rows, each with its title and content on two lines, and
                // their three ids marked read.
                if (lines.isEmpty()) {
                    lines.add("暂无消息");
                } else {
                    manager.commitReadedMsgIds(shown);
                }
                showRows(lines);
            }
        }).execute(CookieManager2.getQihooUserId());
    }

    @Override
    protected void onClose() {
        SystemMessageManager.getInstance(activity).setListShowing(false);
    }
}
