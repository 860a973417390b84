package com.qihoo.gamecenter.sdk.common;

import android.content.Context;
import android.content.Intent;

/** Runs an SDK function by its function code: as a page in the container, or without a page. */
public interface Dispatcher {
    void startOutSDK(ActivityControl control, int functionCode, Intent intent);

    void execute2(Context context, int functionCode, Intent intent, IDispatcherCallback callback);
}
