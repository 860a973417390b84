package com.qihoo.gamecenter.sdk.login.plugin.task;

import android.content.Context;

/** A background task's result, on the main thread. */
public interface TaskListener {
	void onResult(String result, Context context);
}
