package com.qihoo.gamecenter.sdk.support.share3rd;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

/**
 * Stand-in for the share SDKs' "share to a third-party space" call (function 2070, no page): the share goes to
 * Android's share chooser (SystemShare) and the answer to the callback.
 */
public class ShareExecutor implements ActivityEntry.Executor {
    @Override
    public void execute(Context context, Intent intent, IDispatcherCallback callback) {
        String answer = SystemShare.share(context, intent, null);
        if (callback != null) {
            callback.onFinished(answer);
        }
    }
}
