package com.qihoo.gamecenter.sdk.login.plugin.realname;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.crypto.RsaUrlEncoder;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The login plugin's helpers: guide flags, signed game-server URLs, starting an SDK function with a callback. */
public class GuideFlagUtil {

	public static class NameValuePair {
		final String name;
		final String value;

		public NameValuePair(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	/** Whether the flag bit is set in the flags. */
	public static boolean hasFlag(int flags, int flag) {
		return (flags & flag) == flag;
	}

	public static int removeFlag(int flags, int flag) {
		return flags & ~flag;
	}

	private static String query(List<NameValuePair> params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (NameValuePair param : params) {
			query.append(query.length() > 0 ? "&" : "").append(param.name).append('=')
					.append(URLEncoder.encode(param.value == null ? "" : param.value, "UTF-8"));
		}
		return query.toString();
	}

	/**
	 * A game-server GET URL: the plain params as they are, the secret params DES-encrypted with the session key
	 * sk in d, sk itself RSA-encrypted for the server in k (the server answers encrypted with sk), and sign over
	 * the plain and signed params with the app secret (NetworkUtils.signParams).
	 */
	public static String buildSignedUrl(String url, List<NameValuePair> plain, List<NameValuePair> secret,
			List<NameValuePair> signed, String sk) {
		try {
			Map<String, String> signParams = new HashMap<String, String>();
			for (NameValuePair param : plain) {
				signParams.put(param.name, param.value);
			}
			for (NameValuePair param : signed) {
				signParams.put(param.name, param.value);
			}
			String signedQuery = NetworkUtils.signParams(signParams, NetworkUtils.getSecret(SdkCore.getContext()));
			return url + query(plain)
					+ "&k=" + URLEncoder.encode(RsaUrlEncoder.getInstance().encrypt(sk), "UTF-8")
					+ "&d=" + URLEncoder.encode(CryptoUtils.encrypt(query(secret), sk), "UTF-8")
					+ "&" + signedQuery.substring(signedQuery.lastIndexOf("sign="));
		} catch (Exception e) {
			DebugLog.error("GuideFlagUtil", "buildSignedUrl error ", e);
			return null;
		}
	}

	/** The page's orientation as the game asked (screen_orientation: true landscape). */
	public static void saveScreenOrientation(boolean landscape, Activity activity) {
		activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	/**
	 * Runs the SDK function of the intent (its function_code) in the container activity; its result comes back
	 * to the callback, registered under the intent's callback_id.
	 */
	public static void dispatch(Context context, Intent intent, IDispatcherCallback callback) {
		intent.putExtra("callback_id", DispatcherCallbackManager.put(callback));
		intent.setClassName(context, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
