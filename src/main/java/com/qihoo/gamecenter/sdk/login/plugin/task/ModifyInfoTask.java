/*
 * Fetches account info for a token on a worker thread and decides whether the user should be
 * guided to bind a phone. Phone binding is suggested only when no mobile or account binding is
 * found locally, guide flag 2 is set and the server returns no security mobile number. The outcome
 * string is posted to the handler's thread, and the callback then gets its result through the same
 * handler. The Handler is created along with the object, so the object must be built on a thread
 * that has a Looper.
 */
package com.qihoo.gamecenter.sdk.login.plugin.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ResultFactory;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.login.plugin.accountBind.util.AccountBindChecker;
import com.qihoo.gamecenter.sdk.login.plugin.url.UrlBuilder;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;

import org.json.JSONObject;

public class ModifyInfoTask {

	private Context context = null;
	/**
	 * Bound to the Looper of the constructing thread, and every callback is delivered there.
	 */
	private Handler handler = new Handler();
	private ResultCallback callback = null;
	private boolean loginInProgress = false;
	private boolean rememberAccount = false;
	private int guideFlags = 0;
	private BroadcastReceiver receiver = null;

	public interface ResultCallback {
		
		void onResult(JSONObject data);

		boolean canContinue();
		
		void cancel();
	}

	public ModifyInfoTask(Context context, boolean loginInProgress, boolean rememberAccount,
			int guideFlags) {
		this.context = context;
		this.loginInProgress = loginInProgress;
		this.rememberAccount = rememberAccount;
		this.guideFlags = guideFlags;
	}

	/**
	 * The callback is stored before the thread starts, so it is in place when the result is
	 * posted. A network, parse or JSON failure, a nonzero errno or a missing data object all end
	 * in postResult(null).
	 */
	public void start(final String token, ResultCallback callback) {
		this.callback = callback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String url = UrlBuilder.buildAccountInfoUrl(context,
						token, "", NetworkUtils.getChannel(context));
				DebugLog.d("Plugin.ModifyInfoGuidTask", "get account info url = " + url);
				String res = ResultFactory.getContent(new OkHttpExecuter(context).get(url));
				DebugLog.d("Plugin.ModifyInfoGuidTask", "get account info res = " + res);
				try {
					JSONObject json = new JSONObject(res);
					String desc = "";
					// errno defaults to -1, so a reply without it counts as a failure.
					int errno = json.optInt("errno", -1);
					if (errno == 0) {
						JSONObject contentObj = json.optJSONObject("data");
						if (contentObj != null) {
							boolean isMobileBound = AccountBindChecker
									.isMobileBound(context);
							boolean isAccountBound = AccountBindChecker
									.isAccountBound(context,
											CookieManager2.getQihooUserId());
							
							// The account check uses the current user id from CookieManager2.
							if (!isMobileBound && !isAccountBound &&
									hasGuideFlag(2)
									) {
								JSONObject secmobileObj = contentObj
										.optJSONObject("secmobile");
								String secmobile = null;
								if (secmobileObj != null) {
									secmobile = secmobileObj.optString(
											"number", null);
								}
								
								// A missing secmobile object or number gives null, which counts as
								// empty and means a phone must be bound.
								boolean needBindMobile = TextUtils
										.isEmpty(secmobile);
								if (needBindMobile) {
									desc = desc + "bind_phone|";
								}
							} 
							// When no binding is needed, desc is empty but is still posted. Only
							// the failure paths post null.
							postResult(desc);
							return;
						}
					}
				} catch (Exception e) {//最上层  处理所有异常
					DebugLog.e("Plugin.ModifyInfoGuidTask", "", e);
				}
				postResult(null);
			}
		}).start();
	}

	/**
	 * Moves the result from the worker thread onto the handler thread.
	 */
	private void postResult(final String result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				handleResult(result);
			}
		});
	}

	/**
	 * A result containing bind_phone first asks the callback whether to continue. The callback is
	 * then given the local json value, which this method never assigns.
	 */
	private void handleResult(final String result) {
		JSONObject json = null;
		if (!TextUtils.isEmpty(result)) {
			if (result.contains("bind_phone")) {
				// 检测手机绑定
				if (canContinue()) {
					notifyCallback(json);
					return;
				}
			}
			
		}
		notifyCallback(json);
	}

	/**
	 * Posts again, so onResult runs in a later message on the same handler. Nothing is sent when
	 * no callback is set.
	 */
	private void notifyCallback(final JSONObject data) {
		if (callback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(data);
			}
		});
	}

	private boolean hasGuideFlag(int flag) {
		return GuideFlagUtil.hasFlag(guideFlags, flag);
	}

	/**
	 * With no callback, continuing is allowed.
	 */
	private boolean canContinue() {
		if (callback != null) {
			return callback.canContinue();
		}
		return true;
	}
}
