package com.qihoo.gamecenter.sdk.login.plugin.login;

import android.content.Context;

/**
 * One login's parameters (account, login type, password, token, QT), and the login settings the game's
 * init config keeps (welcome text, update page, SIM registration, SMS number).
 */
public class LoginConfig {
	/**
	 * Its own preferences file, apart from the session's.
	 */
	private static final String PREFS = "qihoo_sdk_login_config";

	/**
	 * The instance fields hold one login's parameters; the static methods below keep settings
	 * across runs.
	 */
	private boolean hgLogin;
	private boolean qoAuth;
	private String user360;
	private String pwd360;
	private String qt;
	private String sQt;
	private String account;
	private int loginType;
	private String password;
	private String token;
	private String extraParam;

	public void setHgLogin(boolean hgLogin) {
		this.hgLogin = hgLogin;
	}

	public void setQoAuth(boolean qoAuth) {
		this.qoAuth = qoAuth;
	}

	public boolean isQoAuth() {
		return qoAuth;
	}

	public void setUser360(String user360) {
		this.user360 = user360;
	}

	public void setPwd360(String pwd360) {
		this.pwd360 = pwd360;
	}

	public void setQt(String qt) {
		this.qt = qt;
	}

	/** The QT a QT login (type 4) sends. */
	public void setSQt(String sQt) {
		this.sQt = sQt;
	}

	public String getSQt() {
		return sQt;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}

	/** 1 helper service, 2 user name and password, 3 temporary token, 4 QT, 5 SMS code. */
	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public int getLoginType() {
		return loginType;
	}

	/** The login type the request runs (the helper's choice of how to log in). */
	public int getRequestLoginType() {
		return getLoginType();
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	/** The SMS code of an SMS login (type 5). */
	public void setExtraParam(String extraParam) {
		this.extraParam = extraParam;
	}

	public String getExtraParam() {
		return extraParam;
	}

	private static android.content.SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * apply updates the in-memory preferences at once, so a read right after sees the new value
	 * while the disk write runs in the background.
	 */
	public static void setWelcomeCopy(Context context, String text) {
		prefs(context).edit().putString("welcome_copy", text).apply();
	}

	public static String getWelcomeCopy(Context context) {
		return prefs(context).getString("welcome_copy", "");
	}

	public static void setUpdateUrl(Context context, String url) {
		prefs(context).edit().putString("update_url", url).apply();
	}

	/** The update page, "" before the init config named one. */
	public static String getUpdateUrl(Context context) {
		return prefs(context).getString("update_url", "");
	}

	public static void setSimUpEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("sim_up", enabled).apply();
	}

	public static void setRegisterSimType(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("register_sim_type", enabled).apply();
	}

	public static void setRegisterNoSimType(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("register_no_sim_type", enabled).apply();
	}

	public static void setSmsNumber(Context context, String number) {
		prefs(context).edit().putString("sms_number", number).apply();
	}

	/**
	 * defaultNumber is returned until the init config has saved a number.
	 */
	public static String getSmsNumber(Context context, String defaultNumber) {
		return prefs(context).getString("sms_number", defaultNumber);
	}
}
