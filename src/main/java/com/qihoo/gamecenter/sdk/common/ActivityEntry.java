package com.qihoo.gamecenter.sdk.common;

import android.content.Context;
import android.content.Intent;

/** The two kinds of SDK function: a page shown in the container activity, and a call without a page. */
public interface ActivityEntry {
    interface ActivityEntryListener {
        void run(ActivityControl control, Intent intent);
    }

    interface Executor {
        void execute(Context context, Intent intent, IDispatcherCallback callback);
    }
}
