package com.qihoo.gamecenter.sdk.login.plugin.url;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.translator.UrlTranslator;

import java.util.HashMap;
import java.util.Map;

/** URLs of the login plugin's passport calls. */
public class UrlBuilder {
	/** The logged-in user's account info (its secure mobile among it): {errno, data:{secmobile:{number}}}. */
	public static String buildAccountInfoUrl(Context context, String accessToken, String fields, String channel) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "UserIntf.getAccountInfo");
		params.put("access_token", accessToken);
		params.put("fields", TextUtils.isEmpty(fields) ? "secmobile" : fields);
		params.put("channel", channel);
		return UrlTranslator.buildUrl(params, NetworkUtils.getAppKey(context));
	}
}
