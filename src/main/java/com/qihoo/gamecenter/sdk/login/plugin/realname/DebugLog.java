/*
 * Gives several names for each level: d, log and debug go to Logger.debug, info to Logger.info,
 * and e, error and logError to Logger.error, each passing tag and parts on unchanged.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;

/** The login plugin's trace, written through the SDK's one Logger. */
public class DebugLog {
	public static void d(String tag, Object... parts) {
		Logger.debug(tag, parts);
	}

	public static void log(String tag, Object... parts) {
		Logger.debug(tag, parts);
	}

	public static void debug(String tag, Object... parts) {
		Logger.debug(tag, parts);
	}

	public static void info(String tag, Object... parts) {
		Logger.info(tag, parts);
	}

	public static void e(String tag, Object... parts) {
		Logger.error(tag, parts);
	}

	public static void error(String tag, Object... parts) {
		Logger.error(tag, parts);
	}

	public static void logError(String tag, Object... parts) {
		Logger.error(tag, parts);
	}
}
