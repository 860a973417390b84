/*
 * Builds the login's two requests and runs each in its own BaseTask, whose result reaches the
 * TaskListener given to startTask. login puts the call's fields in a map that UrlTranslator
 * encrypts into "parad" (app key in clear) and fetches it through OkHttpExecuter. authorize asks
 * the OAuth endpoint for a token with the app key as client_id, fetched through
 * HttpImageAgentImpl. The two calls share no state here, so any ordering between them is the
 * caller's.
 */
package com.qihoo.gamecenter.sdk.login.plugin.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.http.HttpImageAgentImpl;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.common.translator.UrlTranslator;
import com.qihoo.gamecenter.sdk.login.plugin.task.BaseTask;
import com.qihoo.gamecenter.sdk.login.plugin.task.TaskListener;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The login's two calls, each in the background, its answer ({"error_code","error_msg","content"}) to the
 * listener: the passport login (content {errno, user:{qid, username, nickname, qoauth_token}}, the Q/T cookies
 * set), and the OAuth authorisation of the game with the session's Q/T (content {access_token, ...}).
 */
public class LoginManager {
	private static final String OAUTH_URL = "https://openapi.example/oauth2/authorize";

	/** silent: the retry after an SSL failure, through the SSL client (which checks certificates as ever). */
	public static void login(final Context context, Intent intent, final LoginConfig config, TaskListener listener,
			final boolean silent) {
		new BaseTask(context, intent) {
			@Override
			protected String doRequest(String... params) {
				OkHttpExecuter executer = new OkHttpExecuter(context);
				// A QT login sends its cached QT as the request's cookies; buildLoginUrl adds no
				// QT field for type 4, only the method.
				if (config.getLoginType() == 4) {
					executer.setCookies(HttpImageAgentImpl.splitCookies(config.getSQt()));
				}
				return executer.getWithHandler(buildLoginUrl(context, config), null, null, silent);
			}
		}.startTask(listener);
	}

	private static String buildLoginUrl(Context context, LoginConfig config) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", config.getAccount());
		// Types 3, 4 and 5 pick their own method and field; every other type, 1 and 2 included,
		// falls to the password login.
		switch (config.getLoginType()) {
		case 3:
			params.put("method", "CommonAccount.loginByToken");
			params.put("token", config.getToken());
			break;
		case 4:
			params.put("method", "CommonAccount.loginByQT");
			break;
		case 5:
			params.put("method", "CommonAccount.loginBySms");
			params.put("smscode", config.getExtraParam());
			break;
		default:
			params.put("method", "CommonAccount.login");
			// The password goes out only as its digest, never in clear.
			params.put("password", DigestUtils.digest(config.getPassword()));
			break;
		}
		params.put("fields", "qid,username,nickname,loginemail");
		params.put("need_qoauth", "1");
		// The device id is sent hashed, as mid, beside the m2 value.
		params.put("mid", DigestUtils.digest(NetworkUtils.getDeviceId(context)));
		params.put("m2", NetworkUtils.getM2(context));
		params.put("is_keep_alive", "1");
		// A null account or field value ends up as "" in the encrypted query, since UrlTranslator
		// encodes null values as empty.
		return UrlTranslator.buildUrl(params, NetworkUtils.getAppKey(context));
	}

	public static void authorize(final Context context, Intent intent, LoginConfig config, TaskListener listener,
			final boolean silent) {
		new BaseTask(context, intent) {
			@Override
			protected String doRequest(String... params) {
				// The token comes back to an out-of-band redirect, so no redirect page is needed
				// on the device.
				String url = OAUTH_URL + "?client_id=" + encode(NetworkUtils.getAppKey(context))
						+ "&response_type=token&redirect_uri=oob&scope=basic&display=mobile";
				return HttpImageAgentImpl.getInstance(context).getLoginInfo(url, 3, silent);
			}
		}.startTask(listener);
	}

	/**
	 * An empty or null app key, or any encoding failure, gives "", so the URL still builds, just
	 * with an empty client_id.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(TextUtils.isEmpty(value) ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
