package com.qihoo.gamecenter.sdk.login.plugin.realname;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;

/** Trace of the login type and the pay parameters a token came with. */
public class TokenLogUtil {
	public static void log(String tag, String msg) {
		Logger.debug(tag, msg);
	}
}
