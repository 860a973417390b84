package com.qihoo.gamecenter.sdkdownload.utils;

import android.content.Context;

public class AppContextHolder {
	
	private static Context context;

	public static void setContext(Context context) {
		synchronized (AppContextHolder.class) {
			AppContextHolder.context = context;
		}
	}

	public static Context getContext() {
		if (context != null) return context;
		
		// fall back to a context looked up elsewhere when none was set
		synchronized (AppContextHolder.class) {
			if (context == null) context = ContextUtils.getApplicationContext();
		}
		return context;
	}
}
