/*
 * Runs one login attempt for the SDK plugin. Callers set the account, login type, qt, sms code and
 * credentials on an instance, then call startLogin or loginByQoauth; these build a LoginConfig and
 * pass it to LoginHelper. Each result comes back through a wrapper listener that ignores every
 * call after the first, then goes to onLoginReturn. onLoginReturn may wait for the login lock
 * before handleLoginResult stores the session, records failures, may run a guide flow, and finally
 * calls the caller's listener. All instances share one static current listener, and a result whose
 * listener is no longer current is dropped, so a newer login or resetLoginState silently cancels
 * delivery of older results.
 */
package com.qihoo.gamecenter.sdk.login.plugin.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.SwitchUtil;
import com.qihoo.gamecenter.sdk.common.account.AccountTypeUtil;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.JsonUtils;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.LoginLock;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.translator.UrlTranslator;
import com.qihoo.gamecenter.sdk.common.stat.StatHelper;
import com.qihoo.gamecenter.sdk.common.stat.StatKeys;
import com.qihoo.gamecenter.sdk.login.plugin.LoginDispatcher;
import com.qihoo.gamecenter.sdk.login.plugin.LoginMode;
import com.qihoo.gamecenter.sdk.login.plugin.accountBind.util.AccountBindChecker;
import com.qihoo.gamecenter.sdk.login.plugin.cache.QtCache;
import com.qihoo.gamecenter.sdk.login.plugin.login.AccountManager;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginConfig;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.LoginViewFactory;
import com.qihoo.gamecenter.sdk.login.plugin.task.ModifyInfoTask;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;
import com.qihoo.gamecenter.sdk.login.plugin.realname.LoginStatUtils;
import com.qihoo.gamecenter.sdk.login.plugin.realname.Prefs;
import com.qihoo.gamecenter.sdk.login.plugin.realname.RegisterUtils;
import com.qihoo.gamecenter.sdk.login.plugin.realname.TokenLogUtil;
import com.qihoo.sdkplugging.core.PluginStat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLogic {


	/**
	 * Shared by every instance. isListenerValid compares each result's listener against this one,
	 * so replacing or clearing it stops any earlier login from reaching its caller.
	 */
	private static LoginListener sCurrentListener;
	
	//登录参数
	private int loginType = 0;
	Credentials credentials = null;
	private boolean needSaveQt = false;
	private boolean autoLogin = false;
	private String currentAccount = null;
	private String qt = null;
	private String sQt = null;
	private String smsCode = null;
	private boolean loginInProgress = false;
	private boolean rememberAccount = true;
	private LogoutCallback onAuthChanged = null;

	/**
	 * When held, onLoginReturn waits on a background thread for unlock before handling a result,
	 * which lets other work finish first.
	 */
	private LoginLock loginLock = new LoginLock();
	//登录回来，回调已经出来，仍然有其他操作
	private boolean loginReady = true;
	private ModifyInfoTask.ResultCallback pendingCallback = null;
	/**
	 * Cleared once a result is delivered or the guide task continues; resetLoginState sets it to
	 * true again.
	 */
	private boolean notifyEnabled = true;
	/**
	 * Set to true by statOnLoginReturn, which runs for every result that reaches
	 * handleLoginResult's end, success or failure.
	 */
	private boolean loginReturned = false;
	
	private Context context;
	private Intent loginIntent;
	private AccountManager accountManager = null;
	private LoginHelper loginHelper = null;
	private long loginStartTime;

	/**
	 * Holds accounts whose last login failed while the helper asked for failures to be recorded.
	 * onLoginSuccess removes an account again.
	 */
	private HashSet failedAccounts = new HashSet();
	/**
	 * When it equals currentAccount, startLogin keeps the session cookies and resumes the helper
	 * instead of starting a new login. resumeLogin sets it back to null.
	 */
	private String cachedAccount = null;

	/**
	 * Given to CookieManager2 right before resuming, so the resumed login uses the same cookie
	 * key.
	 */
	private String cookieKey = null;

	/**
	 * If a successful login is for this account, handleLoginResult runs the guide dispatcher
	 * before delivering the result, then clears this field so the guide runs only once.
	 */
	private String targetAccount = null;
	
	/**
	 * Static, so it applies to all instances. It is passed as the last argument of the helper
	 * login, it suppresses the errno -3 retry in startLogin, and it is reported under the
	 * trustAllCer stat key.
	 */
	private static boolean sSilentLogin;

	public static void setSilentLogin(boolean isSilentLogin){
		LoginLogic.sSilentLogin = isSilentLogin;
	}

	public static boolean isSilentLogin(){
		return sSilentLogin;
	}
	
	public LoginLogic(Context context, Intent loginIntent) {
		this.context = context;
		this.loginIntent = loginIntent;
		loginHelper = new LoginHelper(context, loginIntent);
	}


	public void setLoginType(int type) {
		this.loginType = type;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}
	
	public void setNeedSaveQt(boolean needSaveQt) {
		this.needSaveQt = needSaveQt;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
	
	public boolean isAutoLogin() {
		return this.autoLogin;
	}

	public void setCurrentAccount(String account) {
		this.currentAccount = account;
	}
	
	public String getCurrentAccount() {
		return currentAccount;
	}

	public void setQt(String qt) {
		this.qt = qt;
	}
	
	public void setSQt(String param) {
		this.sQt = param;
	}
	
	public void setSmsCode(String param) {
		this.smsCode = param;
	}

	public AccountManager createAccountManager(LinkedList users) {
		this.accountManager = new AccountManager(context, users);
		return this.accountManager;
	}
	
	public AccountManager getAccountManager() {
		return this.accountManager;
	}

	public void setTargetAccount(String account) {
		this.targetAccount = account;
	}

	/**
	 * Synchronized because the listener is static. The previous listener is invalidated only when
	 * a different, non-null one replaces it, so setting the same listener twice keeps it valid.
	 */
	public static synchronized void setCurrentListener(
			LoginListener listener) {
		if(sCurrentListener != listener && sCurrentListener != null) {
			sCurrentListener.invalidate();
		}
		sCurrentListener = listener;
	}
	
	public LoginListener getCurrentListener() {
		return sCurrentListener;
	}

	public void setLoginInProgress(boolean loginInProgress) {
		this.loginInProgress = loginInProgress;
	}
	
	public boolean isLoginInProgress() {
		return loginInProgress;
	}

	public void setRememberAccount(boolean rememberAccount) {
		this.rememberAccount = rememberAccount;
	}

	public boolean isRememberAccount() {
		return rememberAccount;
	}
	
	public void setOnAuthChanged(LogoutCallback callback) {
		this.onAuthChanged = callback;
	}

	public boolean canLoginWithHelper() {
		return loginHelper.isHelperAvailable();
	}

	/**
	 * Logs in with the HG and QoAuth flags set and no user credentials. On success the helper's
	 * data carries a qoauth_token string that holds JSON. Only when that JSON has access_token is
	 * it rewrapped as {errno:0, data:<token json>, server_code} and routed through onLoginReturn;
	 * any other outcome hands the raw result to the listener directly, without storing or stats.
	 */
	public void loginByQoauth(LoginListener listener) {
		final LoginConfig config = createLoginParams(true, true, null, null);
		setCurrentListener(listener);
		LoginListener callback = new LoginListener() {
			private boolean returnBefore = false;
			@Override
			public void onResult(JSONObject res) {
				if (returnBefore) {
					return;
				}
				returnBefore = true;
				try {
				int errno = res.optInt("errno", -1);
				String errmsg = res.optString("errmsg", "");
				if(errno == 0) {
					JSONObject data = res.optJSONObject("data");
					// The qid is saved before the token is parsed, so it is kept even when the
					// token JSON is malformed.
					if (data != null && data.has("qid")) {
						CookieManager2.saveQid(context, data
								.getString("qid"));
					}
					String qoauthResult = JsonUtils.getString(data, "qoauth_token");
					if (!TextUtils.isEmpty(qoauthResult)) {
						try {
							// qoauth_token is a JSON string nested in data, so it needs a second
							// parse. A parse error is logged and falls through to the raw result
							// below.
							JSONObject qoauthResultJo = new JSONObject(qoauthResult);
							String serverCode = qoauthResultJo.optString("server_code", "");
							if (qoauthResultJo.has("access_token")) {
								JSONObject resData = new JSONObject();
								resData.put("errno", 0);
								resData.put("data", qoauthResultJo);
								resData.put("server_code", serverCode);
								onLoginReturn(config.getAccount(), resData, listener);
								return;
							}
						} catch (Exception e) {
							Logger.error("Plugin.LoginLogic","handle s Token Result error!", e);
						}
					} 
				}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// Reached on failure, on a missing or unusable token, or on any Throwable from the
				// block above, so the caller always gets exactly one answer.
				listener.onResult(res);
			}};
		loginHelper.login(callback, config, false, false);
	}

	/**
	 * Restores the saved cookie key before resuming and clears cachedAccount, so the next
	 * startLogin for the same account starts a fresh login.
	 */
	public void resumeLogin(LoginListener listener) {
		CookieManager2.setCookieKey(cookieKey);
		this.loginHelper.resumeLogin(listener);
		cachedAccount = null;
	}

	/**
	 * Clears the session unless the account matches the cached one, records the start time for the
	 * cost stat, and makes listener current. The wrapper callback then handles only the first
	 * result. errno -3 on a non-silent login is reported and retried through reLogin; any other
	 * result goes to onLoginReturn.
	 */
	public void startLogin(LoginListener listener, final LoginConfig config) {
		UrlTranslator.setSslFallback(false);
		if (loginIntent != null) {
			final boolean isDebugTest = this.loginIntent.getBooleanExtra("social_share_debug", false);
			CookieManager2.setDebug(isDebugTest);
		}
		StatHelper.onEvent(context, "360sdk_login_start");
		// A null cachedAccount always clears the session, as does a different account. For example
		// cachedAccount "a" with currentAccount "b" clears it; "a" with "a" keeps it and resumes
		// below.
		if (cachedAccount == null || !cachedAccount.equals(currentAccount)) {
			CookieManager2.clearSession(context);
		}
		loginStartTime = System.currentTimeMillis();
		setCurrentListener(listener);
		
		DebugLog.debug("Plugin.LoginLogic", "login method = ", config.getLoginType());
		DebugLog.debug("Plugin.LoginLogic", "login account = ", config.getAccount());
		if(config.getLoginType() == 4) {
			DebugLog.debug("Plugin.LoginLogic", "login qt = ", "***");
		}
		
		final LoginListener callback = new LoginListener() {
			private boolean returnBefore = false;
			@Override
			public void onResult(final JSONObject res) {
				DebugLog.debug("Plugin.LoginLogic","login returned, returned before:", returnBefore);
				if (returnBefore) {
					return;
				}
				returnBefore = true;
				// The retry passes listener, not this wrapper, so the second result goes straight
				// to the caller's listener path.
				if(needsVerification(res) && !LoginLogic.sSilentLogin) {
					HashMap hashmap = new HashMap();
					hashmap.put("method", config != null ? "" + config.getLoginType() : "");
					SdkCore.reportEvent(context, "pluginmain_ssl_login_show", hashmap);
					reLogin(listener, config);
				} else {
					onLoginReturn(config.getAccount(), res, listener);
				}
					
				}};
		if (cachedAccount != null && cachedAccount.equals(currentAccount)) {
			resumeLogin(callback);
		} else {
			this.loginHelper.login(callback, config, true, sSilentLogin);
		}
	}
	
	/**
	 * True only for errno -3. A null result or one with no integer errno gives false; the
	 * JSONException is caught.
	 */
	private boolean needsVerification(JSONObject res){
		if(res != null){
			int errno;
			try {
				errno = res.getInt("errno");
				return (errno == -3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Repeats the login with the last helper argument forced to true, the slot startLogin fills
	 * from the silent flag, so a second errno -3 is not retried again. Its own single-shot guard
	 * protects onLoginReturn from repeated callbacks.
	 */
	private void reLogin(final LoginListener listener, final LoginConfig config){
			LoginListener verifyCallBack = new LoginListener() {
				private boolean returnBefore = false;
				@Override
				public void onResult(final JSONObject res) {
					DebugLog.debug("Plugin.LoginLogic","reLogin returned, returned before:", returnBefore);
					if (returnBefore) {
						return;
					}
					returnBefore = true;
					onLoginReturn(config.getAccount(), res, listener);
				}};
		if (cachedAccount != null && cachedAccount.equals(currentAccount)) {
			resumeLogin(verifyCallBack);
		} else {
			this.loginHelper.login(verifyCallBack, config, true, true);
		}
	}


	/**
	 * The lock is not reentrant in any way shown here; each lockLogin needs a matching
	 * unlockLogin, or a result arriving meanwhile waits on its background thread until unlock.
	 */
	public synchronized void lockLogin() {
		loginLock.lock();
	}
	
	public synchronized void unlockLogin() {
		loginLock.unlock();
	}

	public synchronized boolean isLoginLocked() {
		return loginLock.isLocked();
	}
	
	public synchronized boolean isLoginReady() {
		return loginReady;
	}
	
	private synchronized void setLoginReady(boolean ready) {
		this.loginReady = ready;
	}
	
	public synchronized boolean isNotifyEnabled() {
		return notifyEnabled;
	}
	
	private synchronized void setNotifyEnabled(boolean enabled) {
		this.notifyEnabled = enabled;
	}
	
	public boolean isLoginReturned() {
		return loginReturned;
	}

	/**
	 * Shows the login view for the account with the online flag taken from LoginMode; token picks
	 * the view variant, and a null userName shows nothing.
	 */
	public void loginByAccount(String userName, String token) {
		showLoginView(userName, LoginMode.getString(LoginMode.ResKey.user360), token);
	}

	public static class Credentials {
		private String account = null;
		private String password = null;
		private String token = null;
		
		public Credentials(String account, String password, String token) {
			this.account = account;
			this.password =password;
			this.token = token;
		}

		public String getPassword() {
			return password;
		}

		public String getToken() {
			return token;
		}
	}

	/**
	 * The order below matters. saveTokenAccountAndQt puts the qid into data and serializes the
	 * whole result before trimLoginResult strips "user" and data.qid, so the stored copy keeps the
	 * qid while the result passed on does not. saveQt and saveTokenAccountAndQt read the qt from
	 * CookieManager2, which must already hold this login's qt.
	 */
	public void onLoginSuccess(JSONObject res, String username, String pwd, boolean isPwdChanged) {
		DebugLog.debug("Plugin.LoginLogic", "[onLoginSuccess] userName=" + username + ", pwd=***" + 
				", isPwdChanged=" + isPwdChanged);
		TokenLogUtil.log("devtype","type:"+getLoginType());
		CookieManager2.setNotInSdkCall(!loginIntent.getBooleanExtra("is_in_sdk_call", false));
		DebugLog.debug("Plugin.LoginLogic", "onLoginSuccess Entry!");
		// A successful login clears the account's earlier failure record.
		if (failedAccounts.contains(username)) {
			failedAccounts.remove(username);
		}
		//保存cookie数据
		saveCookie(res, username);
		//保存帐号密码
		saveUserNameAndPwd(username, pwd, autoLogin, isPwdChanged);
		//登录成功并且用360绑定成功
		saveAccountBinding(username);
		//保存分类用户的QT
		saveQt(username);
		// access_token 保存到cookie
		saveTokenAccountAndQt(res, username);
		//清理登录成功后json返回包
		trimLoginResult(res);
		DebugLog.debug("Plugin.LoginLogic", "[LoginCookieUtils info] username="
				+ CookieManager2.getUserName() + ", nick="
				+ CookieManager2.getNick() + ", qid="
				+ CookieManager2.getQihooUserId() + ", token=***");
		// Persists the success flag after all stores above have run, even if some of them logged
		// errors.
		Prefs.setLoginSuccess(context, true);
		DebugLog.debug("Plugin.LoginLogic", "login cost = " + (System.currentTimeMillis() - loginStartTime));
	}
	
	/**
	 * Sets user name and account type first, so they are stored even when the result has no data
	 * object; in that case the thrown exception is logged and the access token is left unchanged.
	 */
	private void saveCookie(JSONObject res, String username) {
		if (res == null) {
			return;
		}
		try {
			CookieManager2.setUserName(username);
			CookieManager2.setAccountType(AccountTypeUtil.getAccountType(username));
			JSONObject data = res.getJSONObject("data");
			String accessToken = data.optString("access_token","");
			CookieManager2.setAccessToken(accessToken);
		} catch (Throwable e) {
			DebugLog.error("Plugin.LoginLogic", "save cookie data error! ", e);
		}
	}
	
	/**
	 * Clearing the static listener invalidates it, so any in-flight callback from this or another
	 * instance is dropped. The pending guide callback is cancelled for the same reason, and the
	 * lock and helper are reset so a stale hold cannot block the next login.
	 */
	public void resetLoginState() {
		DebugLog.debug("Plugin.LoginLogic", "resetLoginState Entry!");
		setCurrentListener(null);
		loginType = 0;
		credentials = null;
		needSaveQt = false;
		autoLogin = false;
		currentAccount = null;
		qt = null;
		sQt = null;
		smsCode = null;
		setLoginReady(true);
		setNotifyEnabled(true);
		cancelPendingCallback();
		loginReturned = false;
		loginLock.reset();
		loginHelper.reset();
	}

	/**
	 * Copies the current instance state into a new config. The user and password pair is set only
	 * for a non-empty user, sQt only when non-empty, and the sms code goes into the extra
	 * parameter only when non-empty. Credentials fill password and token only when set.
	 */
	public LoginConfig createLoginParams(boolean isHGLogin,
			boolean isQoAuth, String user360, String pwd360) {
		LoginConfig config = new LoginConfig();
		config.setHgLogin(isHGLogin);
		if (!TextUtils.isEmpty(user360)) {
			config.setUser360(user360);
			config.setPwd360(pwd360);
		}
		config.setQt(qt);
		config.setQoAuth(isQoAuth);
		config.setAccount(currentAccount);
		config.setLoginType(loginType);
		if (credentials != null) {
			config.setPassword(credentials.getPassword());
			config.setToken(credentials.getToken());
		}
		if (!TextUtils.isEmpty(sQt)) {
			config.setSQt(sQt);
		}
		if (!TextUtils.isEmpty(smsCode)) {
			config.setExtraParam(smsCode);
		}
		return config;
	}

	/**
	 * @return 返回是否存在本地帐号
	 */
	public boolean hasLocalAccount() {
		// True only when the account manager holds at least one user and the stored user info pref
		// is empty; without an account manager the answer is false.
		if (accountManager == null) {
			return false;
		}
		List localUsers = accountManager.getUsers();
		String userInfo = Prefs.getUserInfo(context);
		return (localUsers != null && localUsers.size() > 0)
				&& TextUtils.isEmpty(userInfo);
	}


	/**
	 * Decides whether the current stored user can log in without typing. A stored password of
	 * exactly 32 characters allows login type 2; otherwise a cached qt allows type 4 and its
	 * absence returns false. With isManualLogin the method also writes state: for example a
	 * 10-character password plus a cached qt and type 0 gives sQt=qt, type 4, currentAccount=name,
	 * autoLogin=false, and returns true. Throws if createAccountManager was never called.
	 */
	public boolean canAutoLogin(boolean isManualLogin) {
		DebugLog.debug("Plugin.LoginLogic", "canAutoLoginBySdkSelf Entry! ", isManualLogin);
		boolean canLogin = false;
		AccountManager.UserInfo uInfo = this.accountManager.getCurrentUser();
		DebugLog.debug("Plugin.LoginLogic", "canAutoLoginBySdkSelf currUserInfo = " + uInfo);
		if(uInfo != null){
			String username = uInfo.getName();
			DebugLog.debug("Plugin.LoginLogic", "canAutoLoginBySdkSelf currUserInfo name= " + username);
			if(!TextUtils.isEmpty(username)) {
				canLogin = true;
				String pwd = uInfo.getPassword();
				DebugLog.debug("Plugin.LoginLogic", "canAutoLoginBySdkSelf currUserInfo pwd= ***");
				// A null or empty password also takes this qt branch.
				if (TextUtils.isEmpty(pwd) || (pwd.length() != 32)) {
					String qt = QtCache.getInstance(context)
							.getQt(username);
					if (!TextUtils.isEmpty(qt)) {
						if (isManualLogin) {
							setSQt(qt);
							if (getLoginType() == 0) {
								setLoginType(4);
							}
						}
						DebugLog.debug("Plugin.LoginLogic",
								"detect can auto login by cached qt!");
					} else {
						canLogin = false;
					}
				} else {
					DebugLog
					.debug("Plugin.LoginLogic",
							"detect can auto login by username and pwd!");
					// An explicitly chosen login type is never overwritten; only type 0 is
					// upgraded.
					if (getLoginType() == 0 && isManualLogin) {
						setLoginType(2);
					}
				}
				// Only a manual check adopts the account, and it clears autoLogin, which decides
				// whether showWellcome runs later.
				if (canLogin && isManualLogin) {
					setCurrentAccount(username);
					setAutoLogin(false);
				}

			}
		}
		return canLogin;
	}

	public void loginByHelper(LoginRequest request, String tabId) {
		this.loginHelper.loginWithRequest(request, tabId);
	}

	/**
	 * 
	 * @param userName
	 * @param pwd
	 * @param isManualLogin 登录手动或自动 
	 * @param isPwdChanged 是修改密码登录
	 */
	private void saveUserNameAndPwd(String userName, String pwd,
			boolean isManualLogin, boolean isPwdChanged) {
		DebugLog.debug("Plugin.LoginLogic", "saveUserNameAndPwd Entry!");
		DebugLog.debug("Plugin.LoginLogic", "userName = " + userName);
		DebugLog.debug("Plugin.LoginLogic", "pwd = ***");
		DebugLog.debug("Plugin.LoginLogic", "isManualLogin = " + isManualLogin);
		DebugLog.debug("Plugin.LoginLogic", "isPwdChanged = " + isPwdChanged);

		DebugLog.debug("Plugin.LoginLogic", "logintype = " + loginType);
		String convertedPwd = "auto";
		AccountManager.UserInfo user = accountManager.getUser(userName);
		// Whichever branch runs, the user is saved with the password field set to "auto"; the pwd
		// argument only goes to the debug log.
		if ((2 == loginType)
				|| ((user != null) && (user.hasPassword()))) {
			DebugLog.debug("Plugin.LoginLogic", "convertedPwd = " + convertedPwd);
			accountManager.saveUser(userName, convertedPwd);
		} else {
			accountManager.saveUser(userName,"auto");
		}
	}
	
	/**
	 * Marks the account as the last one used and sets the bind flag pref to true.
	 */
	private void saveAccountBinding(String account) {
		Prefs.saveAccount(context, account);
		Prefs.putBoolean(context, "gamecenter_sdk_plugin_key_excute_bind", true);
	}
	
	/**
	 * Runs only when needSaveQt was set, and stores the qt for the user only when the cookie qt is
	 * non-empty.
	 */
	private void saveQt(String userName) {
		String qt;
		if (needSaveQt) {
			if (credentials != null) {
				DebugLog.debug("Plugin.LoginLogic", "Token param have data");
			}
			qt = CookieManager2.getQt();
			if (!TextUtils.isEmpty(qt)) {
				DebugLog.debug("Plugin.LoginLogic", "save qt: ***");
				QtCache.getInstance(context).saveQt(userName, qt);
			}
		}
	}
	
	/**
	 * A null account shows nothing, so loginByAccount with a null name is a no-op.
	 */
	private void showLoginView(String logInAccount, String onlineFlag, String srcString) {
		if (logInAccount != null) {
			LoginViewFactory.create(context, srcString).show(logInAccount, onlineFlag);
		}
	}

	/**
	 * 保存在线帐号的qid和qt
	 */
	private void saveTokenAccountAndQt(JSONObject res, String account) {
		DebugLog.debug("Plugin.LoginLogic", "saveTokenAccountAndQT Entry! account: " + account + " res: " + res);
		// The token, account and qt are stored only when the token, serialized result, account and
		// cookie qt are all non-empty. A result without data.access_token throws inside the try,
		// leaves token null and skips the store.
		QtCache cs = QtCache.getInstance(context);
		if (cs == null) {
			return;
		}
		String qt = CookieManager2.getQt();
		String token = null;
		String result = null;
		try {
			JSONObject data = res.getJSONObject("data");
			token = data.getString("access_token");
			// Adds the cookie qid into data before serializing, so the cached result string
			// carries it; trimLoginResult removes it from the live object afterwards.
			data.put("qid", CookieManager2.getQihooUserId());
			result = res.toString();
		} catch (Exception e) {
			DebugLog.error("Plugin.LoginLogic", "saveTokenAccountAndQT Exception!", e);
		}
		
		if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(result)
				&& !TextUtils.isEmpty(account) && !TextUtils.isEmpty(qt)){
			cs.saveTokenAccount(account, token, qt, result);
			CookieManager2.setAccessToken(token);
		}	
	}
	
	/**
	 * Removes "user" and data.qid in place from the result that callers later receive; errors are
	 * ignored.
	 */
	private void trimLoginResult(JSONObject res){
		DebugLog.debug("Plugin.LoginLogic", "trimLoginResult");
		if (res != null) {
			try {
				if(res.has("user")){
					res.remove("user");
				}
				JSONObject data = res.optJSONObject("data");
				if(data != null && data.has("qid")){
					data.remove("qid");
				}
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * 登录返回(登录结束)
	 */
	private void onLoginReturn(final String account, final JSONObject res, final LoginListener listener) {
		// Entry point for every wrapped result. With the lock held, handling is deferred to a
		// background thread that waits for unlock and then posts back. That locked path clears
		// loginReady but leaves notifyEnabled as it is.
		DebugLog.debug("Plugin.LoginLogic", "onLoginReturn res = ", res);
		// Created on the calling thread, so onLoginReturn must run on a thread with a Looper; the
		// deferred handling is posted back to that thread.
		final Handler handler = new Handler();

		if (loginLock.isLocked()) {
			new Thread(new Runnable(){
				public void run() {
					loginLock.waitForUnlock();
					handler.post(new Runnable(){
						public void run() {
							setLoginReady(false);
							handleLoginResult(account, res, listener);
						}
					});
				}
			}).start();
		} else {
			setLoginReady(false);
			setNotifyEnabled(false);
			handleLoginResult(account, res, listener);
		}
	}

	/**
	 * Drops the result unless listener is still the current one. Success saves the cookie. Failure
	 * may clear the account's cached qt and record the account as failed, then clears the session.
	 * On success a guide may run first; the guide path calls listener.onResult itself later, so it
	 * is skipped here. Stats and the time cost are recorded on both paths, even while a guide is
	 * still pending.
	 */
	public void handleLoginResult(String account, JSONObject res, LoginListener listener) {
		if (!isListenerValid(listener)) {
			return;
		}
		// Saved for both success and failure, before errno is checked.
		Prefs.saveAccount(context, account);
		int errno = res.optInt("errno", -1);
		if (errno == 0) {
			saveCookie(res, account);
		}
		boolean hideGuide = loginIntent.getBooleanExtra("hide_guide", false);
		int guideFlags = getGuideFlag(hideGuide);
		if (errno != 0) {
			// 在下次自动登录时，登录失败清除qt
			if (this.loginHelper.needClearQtOnFailure()) {
				// Writes an empty qt rather than removing the entry, so canAutoLogin and
				// loginWithCachedAccount will find no qt for this account.
				QtCache.getInstance(context).saveQt(account, "");
			}

			// The duplicate check keeps the set free of repeats.
			if (this.loginHelper.needRecordFailure()) {
				if (!failedAccounts.contains(account)) {
					failedAccounts.add(account);
				}
			}
		}
		
		boolean needGuide = false;
		if (errno == 0) {
			HashMap param = new HashMap();

			param.put("from", "host");
			param.put("re_status", "success");			
			PluginStat.onEvent("login_end",param);			
			// A target-account match takes priority over the guide flags and hide_guide. The
			// welcome screen and the listener are deferred to the dispatcher's onFinished.
			if (!TextUtils.isEmpty(targetAccount) && (targetAccount.equals(account))) {
				Intent intent = new Intent();
				intent.putExtra("is_in_sdk_call", true);
				intent.putExtra("function_code", LoginDispatcher.GUIDE);
				intent.putExtra("screen_orientation", loginIntent.getBooleanExtra("screen_orientation", true));
				intent.putExtra("login_name", account);
				GuideFlagUtil.dispatch(context, intent, new IDispatcherCallback() {
					@Override
					public void onFinished(String result) {
						showWellcome(account, res);
						listener.onResult(res);
					}
				});
				// Cleared at once, before the dispatcher finishes, so another login for the same
				// account skips this path.
				this.targetAccount = null;
				needGuide = true;
			} else if (hideGuide || (guideFlags == 0)) {
				// do nothing
			} else {
				// The guide task's callback, not this method, delivers the result to the listener.
				needGuide = true;
				showGuideDialog(account, listener, res, guideFlags);
			}
		}

		// Direct delivery. The session is cleared on failure, so a failed login leaves no partial
		// cookies behind.
		if(!needGuide){
			setNotifyEnabled(false);
			if(errno != 0) {
				CookieManager2.clearSession(context);
			}
			showWellcome(account, res);
			listener.onResult(res);
		}
		// Both steps run whether the result was delivered now or deferred to a guide.
		statOnLoginReturn(account, res);
		final long loginTimeCost = System.currentTimeMillis() - loginStartTime;
		LoginStatUtils.saveLoginTimeCost(context, loginTimeCost);	
	}

	/**
	 * resetLoginState sets the type to 0, so this returns true only when a cached qt exists for
	 * the account; the instance is then set for a type 4 login with that qt and account. Any
	 * earlier listener is invalidated too.
	 */
	public boolean loginWithCachedAccount(String account) {
		if(TextUtils.isEmpty(account)) {
			return false;
		}
		resetLoginState();
		String qt = QtCache.getInstance(context).getQt(account);
		if (!TextUtils.isEmpty(qt)) {
			setSQt(qt);
			if (getLoginType() == 0) {
				setLoginType(4);
			}
		}
		if (getLoginType() != 0) {
			setCurrentAccount(account);
			return true;
		}
		return false;
	}
	
	public static interface LogoutCallback {
		public void onChanged();
	}

	
	/**
	 * The guide task gets the access token that saveCookie stored moments earlier, plus a callback
	 * bound to this result and listener.
	 */
	private void showGuideDialog(final String account, final LoginListener listener, final JSONObject res, int guideFlag) {
		ModifyInfoTask modifyInfotask = new ModifyInfoTask(context, isLoginInProgress(), isRememberAccount(), guideFlag);
		modifyInfotask.start(CookieManager2.getAccessToken(), createLoginCallback(listener, res, account));
	}

	/**
	 * Cancels without clearing the reference; createLoginCallback replaces it later.
	 */
	private void cancelPendingCallback() {
		if(pendingCallback != null) {
			pendingCallback.cancel();
		}
	}
	
	/**
	 * Only one guide callback is live at a time; creating a new one cancels the old so it can no
	 * longer deliver.
	 */
	private ModifyInfoTask.ResultCallback createLoginCallback(final LoginListener listener, final JSONObject res, final String account) {
		if(pendingCallback != null) {
			pendingCallback.cancel();
			pendingCallback = null;
		}
		// Both methods deliver only while not cancelled and while listener is still current.
		// callbackSent makes the welcome screen show at most once across canContinue and onResult.
		pendingCallback = new ModifyInfoTask.ResultCallback() {
			private boolean cancelled = false;
			boolean callbackSent = false;
			@Override
			public boolean canContinue() {
				// Returning false tells the guide task to stop. On true, notifications are
				// disabled and onAuthChanged fires on every call.
				if(cancelled || !isListenerValid(listener)) {
					return false;
				}
				setNotifyEnabled(false);
				
				if (!callbackSent) {
					showWellcome(account, res);
					callbackSent = true;
				}
				if (onAuthChanged != null) {
					onAuthChanged.onChanged();
				}
				return true;
			}

			@Override
			public void onResult(JSONObject result) {				
				if(cancelled || !isListenerValid(listener)) {
					return;
				}
				if (!callbackSent) {
					showWellcome(account, res);
					callbackSent = true;
				}
				// Delivers the original login result, not the guide task's result argument.
				listener.onResult(res);
			}

			@Override
			public void cancel() {
				cancelled = true;
			}
		};
		
		return pendingCallback;
	}
	
	/**
	 * Reports the success or failure event with auto flag, account type, login type, silent flag
	 * and last qid; the error number and message are added only on failure. Success also reports
	 * the login-end event, plus the token and qt variants when their switches equal 1.
	 */
	private void statOnLoginReturn(String account, JSONObject res) {
		int errno = -1;
		String errMsg = "";
		try {
			errno = res.optInt("errno", -1);
			errMsg = res.optString("errmsg", "");
			errMsg = RegisterUtils.getErrorMessage(errno, errMsg);
		} catch (Exception e) {
			Logger.error("Plugin.LoginLogic", "statOnLoginReturn Error!", e);
		}
		HashMap param = new HashMap();
		param.put("login_is_auto", autoLogin ? "true" : "false");
		int accountType = AccountTypeUtil.getAccountType(account);
		// Maps account type 1 to mail and 2 to phone; any other value is reported as user_name.
		param.put("login_account_type", accountType == 1 ? "mail" : accountType == 2 ? "phone" : "user_name");

		if (errno != 0) {
			param.put("login_error_msg", errMsg);
			param.put("login_error_no", "" + errno);
		}
		// Set before reporting, so isLoginReturned is true even if a report call throws.
		loginReturned = true;
		int type = getLoginType();
		param.put("login_from_type", "" + type);			
		param.put("trustAllCer", isSilentLogin()?"true":"false");
		param.put("lastqid", CookieManager2.getLastQid(context));
		SdkCore.reportEvent(context, errno == 0 ? "360sdk_login_success" : "360sdk_login_failed", param);
		Logger.debug("devlog",(errno == 0)?"====我是成功结果====type:"+type:"失败了别找我好么,type="+type);
		Logger.debug("devlog","0:未知; 1:助手服务登录; 2:用户密码登录; 3:临时Token登录; 4使用token登录; 5:使用短信校验码登录");
		if (errno == 0) {
			SdkCore.reportEvent(context, StatKeys.LOGIN_END, param);
			if (SwitchUtil.getLoginTokenSwitch(context)==1){
				SdkCore.reportEvent(context, StatKeys.LOGIN_END_TOKEN, param);
			}
			if (SwitchUtil.getLoginQtSwitch(context)==1){
				SdkCore.reportEvent(context, StatKeys.LOGIN_END_QT, param);
			}
		}
	}

	/**
	 * Shows the welcome view only for errno 0, and only when autoLogin is set or the intent asks
	 * for autologin_noui, unless the intent sets hide_wellcom. The view uses a null source string.
	 */
	private void showWellcome(String account, JSONObject res) {
		if (res == null) {
			return;
		}
		int errno = -1;
		try {
			errno = res.optInt("errno", -1);
			if (errno != 0) {
				DebugLog.debug("Plugin.LoginLogic", "login error return!");
				return;
			}
		} catch (Exception e) {
			DebugLog.error("Plugin.LoginLogic", "check show wellcome error!", e);
			return;
		}

		if ((autoLogin || this.loginIntent.getBooleanExtra("autologin_noui",
				false))
				&& !this.loginIntent.getBooleanExtra("hide_wellcom", false)) {
			DebugLog.debug("Plugin.LoginLogic", "show Wellcome UI!");
			loginByAccount(account, null);
		}
	}
	
	/**
	 * hide_guide gives 0, which means no guide. A missing guide_flg extra gives 2. Otherwise the
	 * extra is used, except that flag 2 is removed when either the device or the current qid
	 * already has a bound phone.
	 */
	private int getGuideFlag(boolean hideGuide) {
		if(hideGuide) {
			return 0;
		}
		if(!loginIntent.hasExtra("guide_flg")) {
			return 2;
		}
		int guideFlag = loginIntent.getIntExtra("guide_flg", 0);
		if(GuideFlagUtil.hasFlag(guideFlag, 2)) {
			boolean hasBoundPhone = AccountBindChecker.isMobileBound(context);
			boolean qidHasBoundPhone = AccountBindChecker.isAccountBound(context, CookieManager2.getQihooUserId());
			if(hasBoundPhone || qidHasBoundPhone) {
				guideFlag = GuideFlagUtil.removeFlag(guideFlag, 2);
			}
		}
		return guideFlag;
	}
	
	/**
	 * Valid only when the shared listener exists, has not been invalidated, and is the very same
	 * object as listener; a replaced or cleared listener makes every older result invalid.
	 */
	private boolean isListenerValid(LoginListener listener) {
		boolean valid = false;
		if(sCurrentListener == null || sCurrentListener.isInvalid()) {
			DebugLog.debug("Plugin.LoginLogic", "current login listener is invalid");
			return valid;
		}
		if(sCurrentListener == listener) {
			valid = true;
		}
		else {
			DebugLog.debug("Plugin.LoginLogic", "current login is a new one");
		}
		return valid;
	}
}
