/*
 * Manages one process-wide WeChat login session held in a static current instance.
 * getOrCreateLogin builds that instance once, registers the app key with WeChat through init, and
 * attaches the caller's LoginCallback. sendWxAuth sends an authorization request tagged with a
 * fresh random state, and handleIntent passes WeChat's returned Intent back so that onReq and
 * onResp can relay it to the callback. onResp turns a successful auth response whose state does
 * not match into a denial. A separate static check, cached after its first run, verifies that the
 * host app declares a usable, exported WXEntryActivity.
 */
package com.qihoo.gamecenter.sdk.support.wxlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;

public class WxLoginer implements IWXAPIEventHandler {

	private static WxLoginer currentLogin = null;

	private IWXAPI wxApi;
	private Context context = null;
	private String wxAppKey = null;

	/**
	 * True only after createWXAPI and registerApp have both succeeded; release resets it so that
	 * init can run again.
	 */
	private boolean initialized = false;

	// 本次授权请求的state，用于校验微信返回的授权结果
	private String authState = null;

	// 用于处理微信的请求与响应
	public interface LoginCallback {
		void onWxResponse(BaseResp resp);

		void onWxRequest(BaseReq req);
	}

	LoginCallback callback = null;

	// 微信回调是否可用
	private static boolean wxCallbackChecked = false;
	/**
	 * Neither flag is ever reset, so the first check result holds for the life of the process.
	 */
	private static boolean wxCallbackOk = false;

	private WxLoginer(Context context, String wxKey) {
		this.context = context;
		wxAppKey = wxKey;
		initialized = false;
	}

	// 创建登录实例
	private static WxLoginer createLogin(Context context, String wxkey) {
		Logger.debug("WXLoginer", "WXLoginer createWXLogin() before currentSharer=" + currentLogin);
		// The old instance is unregistered from WeChat before it is replaced. If init fails, the
		// new instance still becomes current, with initialized left false.
		if (currentLogin != null) {
			currentLogin.release();
		}
		Logger.debug("WXLoginer", "WXLoginer createWXLogin() after currentSharer=" + currentLogin);
		Logger.debug("WXLoginer", "WXLoginer createWXLogin() wxAppkey=" + wxkey);
		currentLogin = new WxLoginer(context, wxkey);
		
		Logger.debug("WXLoginer", "WXLoginer createWXLogin() after new currentSharer=" + currentLogin);
		currentLogin.init();
		return currentLogin;
	}

	public static WxLoginer getCurrentLogin() {
		Logger.debug("WXLoginer", "WXLoginer getCurrentLogin() currentSharer=" + currentLogin);
		return currentLogin;
	}

	public static WxLoginer getOrCreateLogin(Context context, String wxkey, LoginCallback callback) {
		Logger.debug("WXLoginer", "WXLoginer getLoginAutoCreate() start currentSharer=" + currentLogin);
		// context and wxkey are used only when no instance exists yet. An existing instance keeps
		// its original key, and only its callback is replaced by the one passed here, even if that
		// is null.
		if (currentLogin == null) {
			createLogin(context, wxkey);
		}
		currentLogin.setCallback(callback);
		Logger.debug("WXLoginer", "WXLoginer getLoginAutoCreate() end currentSharer=" + currentLogin);
		return currentLogin;
	}

	// 检查微信回调activity是否可用，结果只检查一次
	public static boolean isWxCallbackActivityOk(Context context) {
		Logger.debug("WXLoginer", "WXLoginer isWXCallbackActivityOK() isWeixinCallbackActivityChecked=" + wxCallbackChecked);
		if (wxCallbackChecked) {
			Logger.debug("WXLoginer", "WXLoginer isWXCallbackActivityOK() true isWeixinCallbackActivityOK=" + wxCallbackOk);

			return wxCallbackOk;
		}

		wxCallbackOk = checkWxEntryActivity(context);
		wxCallbackChecked = true;

		return wxCallbackOk;
	}

	// 微信回调Activity
	private static boolean checkWxEntryActivity(Context context) {
		// The activity must be named <package>.wxapi.WXEntryActivity. It must load as a subclass
		// of Activity, its explicit Intent must resolve, and its manifest entry must be exported.
		// Any Throwable, including a missing class, counts as failure.
		String wxentryName = context.getPackageName() + ".wxapi.WXEntryActivity";
		Intent wxentry = new Intent();
		wxentry.setClassName(context.getPackageName(), wxentryName);

		try {
			if (!Activity.class.isAssignableFrom(Class.forName(wxentryName))) {
				Logger.debug("WXLoginer", "can not find WXEntryActivity class or it is not a activity");
				return false;
			}

			if (wxentry.resolveActivity(context.getPackageManager()) == null) {
				Logger.debug("WXLoginer", "can not resolve WXEntryActivty!");
				return false;
			}
		} catch (Throwable t) {
			Logger.error("WXLoginer", "check WXEntryActivty class error! ", t);
			t.printStackTrace();
			return false;
		}

		try {
			ActivityInfo info = context.getPackageManager().getActivityInfo(wxentry.getComponent(),
					PackageManager.GET_ACTIVITIES);

			if (info == null) {
				Logger.debug("WXLoginer", "can not find WXEntryActivity in manifest!");
				return false;
			}

			if (!info.exported) {
				Logger.debug("WXLoginer", "WXEntryActivity is not exported!");
				return false;
			}
		} catch (Throwable t) {
			Logger.error("WXLoginer", "check WXEntryActivity in manifest error!", t);
			t.printStackTrace();
			return false;
		}

		Logger.debug("WXLoginer", "WXEntryActivity ok!");
		return true;
	}

	private void setCallback(LoginCallback callback) {
		this.callback = callback;
	}

	// 初始化微信API，成功后方可调用登录接口
	private boolean init() {
		Logger.debug("WXLoginer", "WXLoginer init() mIsInited:" + initialized);
		// Returns true at once if already initialised. An empty key or a null WXAPI returns false
		// without changing state, so later calls retry.
		if (initialized) {
			return true;
		}
		Logger.debug("WXLoginer", "WXLoginer init() mWXAppKey:" + wxAppKey);
		if (TextUtils.isEmpty(wxAppKey)) {
			return false;
		}
		Logger.debug("WXLoginer", "WXLoginer init() start createWXAPI");
		// 实例化微信API
		wxApi = WXAPIFactory.createWXAPI(context, wxAppKey);
		Logger.debug("WXLoginer", "WXLoginer init() end createWXAPI=" + wxApi);
		if (wxApi == null) {
			return false;
		}
		// 将应用的appId注册到微信
		Logger.debug("WXLoginer", "WXLoginer init() start registerApp:" + wxApi.registerApp(wxAppKey));
		if (!wxApi.registerApp(wxAppKey)) {
			return false;
		}

		initialized = true;

		return true;
	}

	// 释放微信API
	private void release() {
		// After release, the next init creates and registers a fresh WXAPI.
		if (!initialized) {
			return;
		}
		if (wxApi != null) {
			wxApi.unregisterApp();
			wxApi = null;
		}
		initialized = false;
	}

	// 是否可以用微信登录
	public boolean canLoginWeixin() {
		Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() can login wx entry!");
		Logger.debug("WXLoginer", "can login wx entry!");

		// Initialises lazily, so callers need not call init first.
		if (!init()) {
			Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() init failed!");
			Logger.debug("WXLoginer", "init failed!");
			return false;
		}

		if (!wxApi.isWXAppInstalled()) {
			Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() wei xin not installed!");
			Logger.debug("WXLoginer", "wei xin not installed!");

			return false;
		}

		Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() can login weixin true");
		Logger.debug("WXLoginer", "can login weixin true");

		return true;
	}
	
	// 是否可以用微信登录，不可以时弹出提示
	public boolean canLoginWeixinWithToast() {
		Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() can login wx entry!");
		Logger.debug("WXLoginer", "can login wx entry!");

		// Performs the same checks as canLoginWeixin but shows a toast for each failure.
		if (!init()) {
			Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() init failed!");
			Logger.debug("WXLoginer", "init failed!");
			ToastUtil.show(context, "wechat init failed!");
			return false;
		}

		if (!wxApi.isWXAppInstalled()) {
			Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() wei xin not installed!");
			Logger.debug("WXLoginer", "wei xin not installed!");
			ToastUtil.show(context, "wechat not installed!");
			return false;
		}

		Logger.debug("WXLoginer", "WXLoginer canLoginWeixin() can login weixin true");
		Logger.debug("WXLoginer", "can login weixin true");

		return true;
	}

	// 微信是否已安装且可用
	public boolean isWxAvailable() {
		if(!init()){
			return false;
		}
		return wxApi.isWXAppInstalled();
	}


	@Override
	public void onReq(BaseReq req) {
		Logger.debug("WXLoginer", "WXLoginer onReq()===");
		if (callback != null) {
			callback.onWxRequest(req);
		}
	}


	@Override
	public void onResp(BaseResp resp) {
		Logger.debug("WXLoginer", "WXLoginer onResp()==" + resp.errCode);
		// Only a SendAuth response with ERR_OK is checked. If no state is pending or the state
		// differs, the code is cleared and errCode is set to ERR_AUTH_DENIED on the same object
		// the callback receives. The pending state is cleared after every checked response, so a
		// repeated reply is rejected. All other responses pass through unchanged.
		SendAuth.Resp re = resp instanceof SendAuth.Resp ? (SendAuth.Resp) resp : null;// 只校验授权的返回
		if(re != null && re.errCode == BaseResp.ErrCode.ERR_OK){
			if (authState == null || !authState.equals(re.state)) {
				Logger.debug("WXLoginer", "WXLoginer onResp() state mismatch");
				re.code = null;
				re.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
			} else {
				Logger.debug("WXLoginer", "WXLoginer onResp() wxcode=" + re.code);
			}
			authState = null;
		}
		if (callback != null) {
			callback.onWxResponse(resp);
		}
	}

	// 处理微信回调的Intent
	public void handleIntent(Intent intent) {
		// Needs an initialised, unreleased instance; otherwise wxApi is null.
		wxApi.handleIntent(intent, this);
	}

	public boolean sendWxAuth() {
		Logger.debug("WXLoginer", "WXLoginer sendWXAuth() start!!");
		if (!canLoginWeixin()) {
			return false;
		}

		try {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// Each request replaces any pending state, so only a reply to the latest request
			// passes onResp.
			authState = newAuthState();
			req.state = authState;
			boolean res = wxApi.sendReq(req);
			Logger.debug("WXLoginer", "send reg res : ", res);
			Logger.debug("WXLoginer", "WXLoginer sendWXAuth() send reg res:" + res);
			return res;
		} catch (Throwable t) {
			Logger.error("WXLoginer", "send web page error!" + t.getLocalizedMessage(), t);
			Logger.debug("WXLoginer", "WXLoginer sendWXAuth() send web page error!" + t.getLocalizedMessage());
			return false;
		}
	}

	private static String newAuthState() {
		// 16 SecureRandom bytes become 32 lowercase hex characters. Masking with 0xff makes a byte
		// of -1 print as "ff" instead of a sign-extended value.
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
