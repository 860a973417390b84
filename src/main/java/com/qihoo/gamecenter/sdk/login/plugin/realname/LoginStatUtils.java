/*
 * Sends failure reports for login network calls and stores the latest login and registration
 * durations in preferences. extractApi turns a request URL into a short API label: passport API
 * URLs become an interface URL that names their decrypted method, other URLs lose their query
 * string, and the label is URL-encoded. sendApiErrorStat posts that label on a new background
 * thread, together with the SDK version, app id, digested device id and a timestamp. The two save
 * methods overwrite one value per key each time, so only the most recent login or registration is
 * kept.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.translator.UrlTranslator;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 登录统计工具类
 */
public class LoginStatUtils {
	
	/**
	 * Example: for a URL that is a path followed by ?a=1, the label is cut at the first '?' and
	 * leaves just the path. A URL with no '?' or with '?' at index 0 is kept whole. An empty URL
	 * gives the fixed token label when needZhushouToken is true, and an empty string otherwise.
	 */
	public static String extractApi(String url, boolean needZhushouToken) {
		DebugLog.d("Plugin.LoginStatUtils", "extractApiFromUrl Entry! url = ", url);
		String res = url;
		if (TextUtils.isEmpty(url)) {
			if (needZhushouToken) {
				res = "zhushouservicelogin";
			} else {
				res = "";
			}
		} else if (url.startsWith("https://passport.example/api.php?")) {
			String method = extractMethodParam(url);
			if (!TextUtils.isEmpty(method)) {
				res = "http://login.example/intf.php?method=" + method;
				if (needZhushouToken) {
					res += "&type=zhushouservicelogin";
				}
			}
		} else {
			int idx = url.indexOf("?");
			if (idx > 0) {
				res =  url.substring(0, idx);
			}
		}
		DebugLog.d("Plugin.LoginStatUtils", "extract res = ", res);
		// If encoding fails, the label is returned unencoded instead of throwing.
		try {
			return URLEncoder.encode(res, "UTF-8");
		} catch (Exception e) {
			return res;
		}
	}
	
	/**
	 * The caller must pass a URL that starts with the passport prefix, because the prefix length
	 * is cut off without a check. The parad value is URI-decoded, decrypted with the UrlTranslator
	 * key, and the plaintext is read as a query string for method. If any step yields nothing, the
	 * result is an empty string.
	 */
	private static String extractMethodParam(String url) {
		String res = "";
		url = url.substring("https://passport.example/api.php?".length());
		if (!TextUtils.isEmpty(url)) {
			String encryKey = getQueryParam(url, "parad");
			if (!TextUtils.isEmpty(encryKey)) {
				String key = UrlTranslator.getKey();
				String value = CryptoUtils.decrypt(Uri.decode(encryKey), key);
				res = getQueryParam(value, "method");
			}
		}
		return res;
	}
	
	/**
	 * Splits on '&' and then on '=', and the first matching name wins. Pairs without '=' are
	 * skipped, and a value that contains '=' is cut there: for key a, the pair a=b=c gives b.
	 * Returns an empty string when the key is not found.
	 */
	private static String getQueryParam(String url, String key) {
		String value = "";
		String[] parames = url.split("&");
		for (String p : parames) {
			if (!TextUtils.isEmpty(p)) {
				String[] nv = p.split("=");
				if (nv != null && nv.length >= 2) {
					if (nv[0].equals(key)) {
						value = nv[1];
						break;
					}
				}
			}
		}
		return value;
	}
	
	public static void sendApiErrorStat(final Context context, 
			final String errcode, final String url, 
			final String content, final boolean isLogin) {
		DebugLog.d("Plugin.LoginStatUtils", "sendApiErrorStat entry! errcode = ", 
				errcode, " url = ", url, " content = ", content );
		// Without a URL no report is sent at all.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// The post runs on its own thread so the caller never blocks, and the server's reply is
		// only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String sdkver = NetworkUtils.getSdkVersion();
				String appId = NetworkUtils.getAppId(context);
				String mid = DigestUtils.digest(NetworkUtils.getDeviceId(context));
				long current = System.currentTimeMillis();
                String api = extractApi(url, isLogin);
				StringBuilder builder = new StringBuilder();
				builder.append("http://gc.example/gamecenter/failedreport?").
				append("sdkver=").append(sdkver).append("&")
				.append("appid=").append(appId).append("&")
				.append("errcode=").append(errcode).append("&")
				.append("api=").append(api).append("&")
				.append("mid=").append(mid).append("&")
				.append("").append(String.valueOf(current));
				String statUrl = builder.toString();
				DebugLog.d("Plugin.LoginStatUtils", "url = ", statUrl);
				String inner_content = content;
				// A null content is sent as an empty form field.
				if (inner_content == null) {
					inner_content = "";
				}
				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("content", inner_content);
				String res = new OkHttpExecuter(context).post(statUrl, paramMap);
				DebugLog.d("Plugin.LoginStatUtils", "res = ", res);
			}
		}).start();
	}

	public static void saveLoginTimeCost(Context context, long timeCost) {
		DebugLog.d("Plugin.LoginStatUtils", "saveLoginTimeCost4Stat cost = ", timeCost);
		Prefs.putLong(context, "last_login_time_cost",
				timeCost);
	}
	
	public static void saveRegisterTimeCost(Context context, long timeCost, String type) {
		DebugLog.d("Plugin.LoginStatUtils", "saveRegisterTimeCost4Stat cost = ", timeCost, " type = ", type);
		Prefs.putLong(context, "last_reg_time_cost",
				timeCost);
		Prefs.putString(context, "last_reg_type", type);
	}
}
