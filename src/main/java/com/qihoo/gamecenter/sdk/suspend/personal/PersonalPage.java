/*
 * Shows the personal centre page: load starts a PersonalInterfaceTask with this app's package name
 * and app id, and its listener turns the answer into one row per key of the data object, or into
 * the error message. onClose marks the task cancelled if load has created one.
 */
package com.qihoo.gamecenter.sdk.suspend.personal;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.support.page.ListPage;
import com.qihoo.gamecenter.sdk.suspend.personal.model.PersonalResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The personal centre (function 2081): the user's data for this game, as PersonalInterfaceTask gets it, a line each. */
public class PersonalPage extends ListPage {
    private PersonalInterfaceTask task;

    @Override
    protected String getTitle() {
        return "个人中心";
    }

    @Override
    protected void load() {
        task = new PersonalInterfaceTask(activity, new PersonalResultListener() {
            @Override
            public void onResult(PersonalResult result) {
                // A non-zero error code or a missing data object both show the message instead of
                // rows.
                if (result.getErrorCode() != 0 || result.data == null) {
                    showError(result.getErrorMessage());
                    return;
                }
                List<String> lines = new ArrayList<String>();
                // Rows follow the JSONObject's own key order, each as "key: value"; a data object
                // with no keys gives an empty list.
                for (Iterator<String> keys = result.data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    lines.add(key + ": " + result.data.opt(key));
                }
                showRows(lines);
            }
        });
        task.requestPersonalInfo(activity.getPackageName(), NetworkUtils.getAppId(activity));
    }

    @Override
    protected void onClose() {
        // Null until load has run, so closing before that skips the cancel.
        if (task != null) {
            task.setCancelled(true);
        }
    }
}
