package com.qihoo.gamecenter.sdk.login.plugin.logic;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.login.plugin.login.LoginConfig;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;

/**
 * Runs LoginLogic's logins: each one an SdkLoginRequest (an OAuth authorisation when the config asks for
 * it) hosted here, remembering how the last one failed.
 */
public class LoginHelper implements LoginRequest.LoginHost {
	private final Context context;
	private final Intent intent;
	private LoginRequest request;
	private boolean authFailed;
	private boolean qtError;

	public LoginHelper(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	/** The 360 helper app's login service isn't part of this SDK: logins run through its own request. */
	public boolean isHelperAvailable() {
		return false;
	}

	public void login(LoginListener listener, LoginConfig config, boolean fullScreen, boolean silent) {
		SdkLoginRequest sdkRequest = new SdkLoginRequest(config, listener);
		start(sdkRequest);
		if (config.isQoAuth()) {
			sdkRequest.startAuthLogin(silent);
		} else {
			sdkRequest.doLogin(fullScreen, silent);
		}
	}

	public void loginWithRequest(LoginRequest loginRequest, String tabId) {
		DebugLog.debug("LoginHelper", "login from tab ", tabId);
		start(loginRequest);
		loginRequest.doLogin(true, LoginLogic.isSilentLogin());
	}

	private void start(LoginRequest loginRequest) {
		reset();
		request = loginRequest;
		loginRequest.setHost(this);
	}

	/** The login under way now reports to this listener. */
	public void resumeLogin(LoginListener listener) {
		if (request != null) {
			request.setListener(listener);
		}
	}

	/** A QT login the passport refused: the cached QT is stale. */
	public boolean needClearQtOnFailure() {
		return qtError;
	}

	/** The passport answered and refused (not a failure to reach it). */
	public boolean needRecordFailure() {
		return !authFailed;
	}

	public void reset() {
		request = null;
		authFailed = false;
		qtError = false;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public Intent getIntent() {
		return intent;
	}

	@Override
	public void onAuthFailed(boolean retry) {
		authFailed = true;
	}

	@Override
	public void onQtError(boolean retry) {
		qtError = true;
	}

	@Override
	public void finish() {
		request = null;
	}
}
