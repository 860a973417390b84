/*
 * Runs an activation-code gate for the logged-in user inside a host activity that is also a
 * CallbackActivity. run() installs a LayerControl, whose onCreateControl builds a root layout with
 * a hidden progress view and then asks the server whether the user is already activated. If the
 * user is activated, true is reported through the activity callback and the activity finishes. If
 * not, a config request decides how the code-input view is built, and each code the user submits
 * is checked against the same endpoint with the code attached. A failed check shows a cancel/retry
 * dialog. A passed check in either path stores a per-user "activated_" preference. The fields
 * activity, rootLayout, progress and dialog are shared by the async tasks, so run and
 * onCreateControl must set them up first.
 */
package com.qihoo.gamecenter.sdk.login.plugin.activationcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ResultFactory;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.login.plugin.FontSizeControl;
import com.qihoo.gamecenter.sdk.login.plugin.LoginMode;
import com.qihoo.gamecenter.sdk.login.plugin.activationcode.view.ActivationCodeInputView;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.DialogButtonListener;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.ManualLoginProgress;
import com.qihoo.gamecenter.sdk.login.plugin.login.view.WhiteDialogViewWithShade;
import com.qihoo.gamecenter.sdk.login.plugin.realname.Prefs;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.realname.FontSizeHelper;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil;
import com.qihoo.gamecenter.sdk.login.plugin.realname.GuideFlagUtil.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the activity entry listener. It keeps the UI state for the whole flow and chains its
 * three async tasks: the status check, the config fetch and the code submit.
 */
public class ActivationCodeLayer implements ActivityEntry.ActivityEntryListener {
	
	private static final String TAG = "ActivationCodeLayer";
	
	/**
	 * Set in run by casting the control. notifyResult and run later cast it to CallbackActivity,
	 * so the control must be both an Activity and a CallbackActivity.
	 */
	private Activity activity;
	@SuppressWarnings("unused")
	private Intent intent;
	/**
	 * Stays null until onCreateControl runs, which is why showProgress and hideProgress check for
	 * null.
	 */
	private ManualLoginProgress progress;
	/**
	 * Created in onCreateControl. applyConfig and showDialog add views to it, so neither may run
	 * before that method.
	 */
	private RelativeLayout rootLayout;
	private ActivationCodeInputView inputView;

	/**
	 * Created lazily by the first showDialog call and reused after that. Visibility alone decides
	 * whether it counts as showing.
	 */
	private WhiteDialogViewWithShade dialog = null;
	@Override
	public void run(ActivityControl control, Intent intent) {

		// The orientation flag defaults to true when the extra is absent. The no-title feature
		// must be requested before setContentView, which runs later in onCreateControl. If the
		// cast to CallbackActivity fails, the error is only logged, and no layer control or UI is
		// installed.
		this.intent = intent;
		activity = (Activity) control;
		DebugLog.log(TAG, "保存数据");
		
		GuideFlagUtil.saveScreenOrientation(intent.getBooleanExtra("screen_orientation", true), activity);
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		DebugLog.log(TAG, "设置横竖屏");
		
		try {
			((CallbackActivity)activity).setActivityControl(new LayerControl(control));
		} catch (Exception e) {
			DebugLog.logError(TAG, "set control in run error!", e);
		}
	}
	
	/**
	 * Builds the signed chkinvitecode URL. appid and a fresh nonce form the base parameters;
	 * access_token and sdkver form the extra parameters, and invitecode is added only when it is
	 * non-empty. The status check passes null here and submitCode passes the typed code. Callers
	 * then send the request with the same sk that signed the URL.
	 */
	private String buildInviteUrl(String sk, String invitecode) {
		String url = FontSizeHelper.serverUrl + "/user/chkinvitecode?";
		
		// 基本参数(appid=xxx&nonce=xxx)
		List<NameValuePair> baseParams = new ArrayList<NameValuePair>();
		String appid = NetworkUtils.getAppId(activity);
		String nonce = CryptoUtils.generateRandomKey();
		baseParams.add(new NameValuePair("appid", appid)); // 分配给应用的appid
		baseParams.add(new NameValuePair("nonce", nonce));
		
		// 额外参数(access_token=xxx&sdkver=xxx)
		List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
		// 登录应用的access_token
		String accessToken = CookieManager2.getAccessToken();
		extraParams.add(new NameValuePair("access_token", accessToken)); 
		// SDK版本号
		String sdkVer = NetworkUtils.getSdkVersion();
		extraParams.add(new NameValuePair("sdkver", sdkVer)); 
		// 激活码
		if (!TextUtils.isEmpty(invitecode)) {
			extraParams.add(new NameValuePair("invitecode", invitecode)); 
			DebugLog.log(TAG, "invitecode: ", invitecode);
		}
		
		String signedUrl = GuideFlagUtil.buildSignedUrl(url, 
				baseParams, extraParams, extraParams, sk);
		
		DebugLog.log(TAG, "appid: ", appid);
		DebugLog.log(TAG, "nonce: ", nonce);
		DebugLog.log(TAG, "sdkver: ", sdkVer);
		DebugLog.log(TAG, "access_token: ", "***");
		DebugLog.log(TAG, "url: ", signedUrl);
		
		return signedUrl;
	}
	
	/**
	 * 检查激活状态
	 */
	private void checkActivationState() {
		showProgress("正在检查激活状态...");
		// The flags start pessimistic. failed is cleared only when errno is 0, and activated is
		// set only when data.result is 1. The UI-thread callback reads both flags after the
		// background work ends.
		new AsyncTask<Void, Void, String>() {
			private boolean activated = false;
			private boolean failed = true;
			@Override
			protected String doInBackground(Void... params) {
				return queryActivationState(params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				showActivationResult(result);
			}
			
			/**
			 * @return 错误信息
			 */
			protected String queryActivationState(Void... params) {
				// The returned text is only shown when failed stays true. A successful parse may
				// still set it from errmsg, and that text is then ignored.
				String message = null;
				
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					message = LoginMode.getString(LoginMode.ResKey.network_not_connected);
					return message;
				}
				
				try {
					final String sk = CryptoUtils.generateRandomKey();
					String url = buildInviteUrl(sk, null);
					String rtnString = ResultFactory.getContent(new OkHttpExecuter(activity).get(url, sk));
					DebugLog.log(TAG, "res: ", rtnString);
					
					try {
						JSONObject jso = new JSONObject(rtnString);
						// A missing errno reads as -1 and counts as failure. If errno is 0 but
						// "data" is missing, getJSONObject throws, the inner catch sets a
						// parse-error message, and failed stays true.
						int errno = jso.optInt("errno", -1);
						message = jso.optString("errmsg", "");
						
						if (0 == errno) {
							JSONObject jsoData = jso.getJSONObject("data");
							int result = jsoData.optInt("result", 0);
							if (1 == result) {
								activated = true;
								
								// The key is per user: for user id 42 it becomes "activated_42".
								Prefs.putBoolean(activity, "activated_" + CookieManager2.getQihooUserId(), true);
							}
							failed = false;
						}
					} catch (Throwable e) {
						e.printStackTrace();
						DebugLog.logError(TAG, "parse server ret error: ", e);
						message = "解析服务器返回结果异常：" + e.getLocalizedMessage();
					}
				} catch (Throwable e) {
					e.printStackTrace();
					DebugLog.logError(TAG, "checkUserActivationState error: ", e);
					message = "请求发生异常： " + e.getLocalizedMessage();
				}
				
				return message;
			}

			/**
			 * @param result 错误信息
			 */
			protected void showActivationResult(String result) {
				// Runs on the UI thread. Any failure offers retry, which re-enters
				// checkActivationState with a new task. A non-activated answer moves on to
				// fetchConfig rather than finishing.
				hideProgress();
				
				if (failed) {
					// 请求失败
					if (TextUtils.isEmpty(result)) {
						result = "未知错误";
					}
					
					String info = "请求失败："
							+ result;
					showDialog(info, "取消", "重试", 
							new DialogButtonListener() {
						@Override
						public void onLeftButtonClick() {
							hideDialog();
							
							notifyResult(false);
							activity.finish();
						}
						@Override
						public void onRightButtonClick() {
							hideDialog();
							
							checkActivationState();
						}
						@Override
						public void onClose() {
							// Closing the dialog ends the flow the same way the cancel button
							// does: it reports false and finishes.
							notifyResult(false);
							activity.finish();
						}
					});
				} else {
					if (activated) {
						// activated
						notifyResult(true);
						activity.finish();
					} else {
						fetchConfig();
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Fetches beta info that decides the input view's dialog type and link. Any error or nonzero
	 * errno is swallowed, which leaves dlgLink and dlgType null, so the input view is still shown,
	 * just without a link dialog. The background method always returns null.
	 */
	public void fetchConfig() {
		showProgress("正在拉取配置...");

		// 拉取配置
		new AsyncTask<Void, Void, String>() {
			private String dlgLink;
			private String dlgType;
			protected String fetchBetaInfo(Void... params) {
				try {
					String url = FontSizeHelper.serverUrl + "/user/betainfo?";
					
					// 基本参数(appid=xxx&nonce=xxx)
					List<NameValuePair> baseParams = new ArrayList<NameValuePair>();
					String appid = NetworkUtils.getAppId(activity);
					String nonce = CryptoUtils.generateRandomKey();
					baseParams.add(new NameValuePair("appid", appid)); // 分配给应用的appid
					baseParams.add(new NameValuePair("nonce", nonce));
					
					// 额外参数(access_token=xxx&sdkver=xxx)
					List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
					// 登录应用的access_token
					String accessToken = CookieManager2.getAccessToken();
					extraParams.add(new NameValuePair("access_token", accessToken)); 
					// SDK版本号
					String sdkVer = NetworkUtils.getSdkVersion();
					extraParams.add(new NameValuePair("sdkver", sdkVer)); 
					
					final String sk = CryptoUtils.generateRandomKey();
					String signedUrl = GuideFlagUtil.buildSignedUrl(url, 
							baseParams, extraParams, extraParams, sk);
					
					DebugLog.log(TAG, "appid: ", appid);
					DebugLog.log(TAG, "nonce: ", nonce);
					DebugLog.log(TAG, "sdkver: ", sdkVer);
					DebugLog.log(TAG, "access_token: ", "***");
					DebugLog.log(TAG, "url: ", signedUrl);
					
					String rtnString = ResultFactory.getContent(new OkHttpExecuter(activity).get(signedUrl, sk));
					DebugLog.log(TAG, "res: ", rtnString);
					
					JSONObject jso = new JSONObject(rtnString);
					int errno = jso.optInt("errno", -1);
					if (0 == errno) {
						JSONObject jsoData = jso.getJSONObject("data");
						// Both "data" and "info" must exist, or getJSONObject throws and the catch
						// leaves both fields unset.
						JSONObject jsoInfo = jsoData.getJSONObject("info");
						
						dlgLink = jsoInfo.optString("dlglink", "");
						dlgType = jsoInfo.optString("dlgtype", "");
					}
				} catch (Throwable e) {
					e.printStackTrace();
					DebugLog.log(TAG, "fetchConfig error: ", e);
				}
				
				return null;
			}
			
			@Override
			protected String doInBackground(Void... params) {
				return fetchBetaInfo(params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				applyConfig(result);
			}
			
			protected void applyConfig(String result) {
				hideProgress();
				
				String dlg = null;
				// Both values must be non-empty. For example, a link with an empty type gives a
				// null dlg, yet onLinkClick still opens the link, because it checks only dlgLink.
				if (!TextUtils.isEmpty(dlgLink) && !TextUtils.isEmpty(dlgType)) {
					dlg = dlgType;
				}
				
				inputView = new ActivationCodeInputView(activity, dlg);
				inputView.setCallback(new ActivationCodeInputView.Callback() {
					@Override
					public void onSubmit(String activationCode) {
						submitCode(activationCode);
					}

					@Override
					public void onLinkClick() {
						if (!TextUtils.isEmpty(dlgLink)) {
							openWebUrl(activity, dlgLink);
						}
					}
				});
				// The input view is wrapped in a scroll view centred in the root, so it can still
				// be reached when the screen is too small, for example in landscape.
				ScrollView sv = new ScrollView(activity);
				LayoutParams svParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				svParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				sv.setLayoutParams(svParams);
				sv.addView(inputView);
				
				rootLayout.addView(sv);
			}
		}.execute();
	}
	
	private void showProgress(String msg) {
		if (null != progress) {
			// Bringing the progress view to the front is needed because it was added to the root
			// first, so views added later, such as the input scroll view or the dialog, would
			// otherwise cover it.
			progress.show(msg);
			progress.bringToFront();
		}
	}
	
	private void hideProgress() {
		if (progress != null) {
			progress.hide();
		}
	}
	
	/**
	 * Hooks the activity lifecycle: it builds the UI on create, reports false on destroy and
	 * filters the back key.
	 */
	private class LayerControl extends FontSizeControl {
		public LayerControl(ActivityControl aiControl) {
			super(aiControl);
		}
		@Override
		public void onCreateControl(Bundle savedInstanceState) {
			super.onCreateControl(savedInstanceState);
			
			rootLayout = new RelativeLayout(activity);
			LayoutParams rootParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rootLayout.setLayoutParams(rootParams);
			
			// progress
			progress = new ManualLoginProgress(activity, null);
			// The progress view is added first and hidden immediately, and checkActivationState
			// shows it again right away.
			rootLayout.addView(progress);
			progress.hide();
			
			activity.setContentView(rootLayout);
			
			checkActivationState();
		}
		
		@Override
		public void onDestroyControl() {
			// Reports false whenever the control is destroyed, so leaving by back or by system
			// teardown is also reported as not activated.
			notifyResult(false);
			super.onDestroyControl();
		}

		/**
		 * 进度显示时屏蔽返回键，对话框显示时交给对话框处理
		 */
		@Override
		public void onBackPressedControl() {
			// The back key is ignored while progress shows, so a request cannot be abandoned
			// halfway. A visible dialog handles back itself. Otherwise the default behaviour
			// applies.
			if (progress != null
					&& progress.isShowing()) {
				// do nothing
			} else if(isDialogShowing()) {
				dialog.handleBackPressed();
			} else {
				super.onBackPressedControl();
			}
		}
	}
	
	/**
	 * Both checks run before any task is started: with no network or an empty code, the user sees
	 * a toast and the input view stays.
	 */
	private void submitCode(String activationCode) {
		// 检查网络
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			ToastUtil.show(activity, LoginMode.getString(LoginMode.ResKey.network_not_connected));
			return;
		}
		
		// 激活码不能为空
		if (TextUtils.isEmpty(activationCode)) {
			ToastUtil.show(activity, "请输入激活码");
			return;
		}
		
		showProgress("处理中...");
		new AsyncTask<Void, Void, String>() {
			boolean success = false;
			@Override
			protected String doInBackground(Void... params) {
				return submitInBackground(params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				showSubmitResult(result);
			}
			
			protected String submitInBackground(Void... params) {
				// This default survives when errno is 0 but "data" is absent, so that case is
				// reported as a generic failure.
				String message = "请求失败，请稍后再试...";
				
				try {
					final String sk = CryptoUtils.generateRandomKey();
					String url = buildInviteUrl(sk, activationCode);
					String rtnString = ResultFactory.getContent(new OkHttpExecuter(activity).get(url, sk));
					DebugLog.log(TAG, "res: ", rtnString);
					JSONObject jso = new JSONObject(rtnString);
					int errno = jso.optInt("errno", -1);
					
					if (0 == errno) {
						JSONObject jsoData = jso.optJSONObject("data");
						if (null != jsoData) {
							int result = jsoData.optInt("result", 0);
							if (1 == result) {
								success = true;
								message = null;
								
								// 已激活
								Prefs.putBoolean(activity, "activated_" + CookieManager2.getQihooUserId(), true);
							} else {
								// The reject text is read from inside "data". If it is empty, the
								// fixed fallback text is used, for example when result is 0 with
								// no errmsg.
								message = jsoData.optString("errmsg", "");
								if (TextUtils.isEmpty(message)) {
									message = "激活码验证未通过！";
								}
							}
						}
					} else {
						message = jso.optString("errmsg", "");
						// The errno is appended to the server text: errmsg "bad" with errno 4
						// gives "bad(4)". A reply with no errno gives "(-1)".
						message += "(" + errno + ")";
					}
				} catch (Throwable e) {
					e.printStackTrace();
					DebugLog.logError(TAG, "submit error: ", e);
					message = "请求发生异常：" + e.getLocalizedMessage() + " 请稍后再试...";
				}
				
				return message;
			}

			/**
			 * @param result 错误消息，成功时为null
			 */
			protected void showSubmitResult(String result) {
				// On failure only a toast is shown, so the input view stays for another attempt.
				// On success true is reported before the activity finishes.
				hideProgress();
				
				if (success) {
					notifyResult(true);
					ToastUtil.show(activity, "激活成功");
					activity.finish();
				} else {
					if (TextUtils.isEmpty(result)) {
						result = "验证失败";
					}
					ToastUtil.show(activity, result);
				}
			}
		}.execute();
	}
	
	/**
	 * Opens the link inside the SDK's container activity, which is launched by class name with the
	 * page URL and a source tag. Exceptions are logged and dropped.
	 */
	private void openWebUrl(Context context, String pageUrl) {
		try {
			Intent intent = new Intent();
			intent.putExtra("function_code", 2049);
			intent.putExtra("is_in_sdk_call", true);
			intent.putExtra("page_url", pageUrl);
			intent.putExtra("page_from", "jihuoma");
			intent.setClassName(context, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
			
	        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
	        // non-Activity context.
	        if (!(context instanceof Activity))
	        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(intent);
			
		} catch (Throwable e) {
			e.printStackTrace();
			DebugLog.log(TAG, "openWebUrl error: ", e);
		}
	}
	
	private void notifyResult(boolean activated) {
		DebugLog.log(TAG, "notifyResult: ", activated);
		
		// The result is sent as a small JSON string whose only key is the activated flag.
		String result = activated ? "{\"activated\" : true}" : "{\"activated\" : false}";
		((CallbackActivity)activity).execCallback(result);
	}

	/**
	 * Each call replaces the text, the button labels and the listener, so the retry dialog can be
	 * reused. The dialog fills the root layout, and its shade covers the views beneath.
	 */
	private void showDialog(String info, String leftButtonText,
			String rightButtonText, DialogButtonListener listener) {
		if (dialog == null) {
			dialog = new WhiteDialogViewWithShade(activity);
			rootLayout.addView(dialog, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		dialog.getDialogView().setText(info);
		dialog.getDialogView().setLeftButtonText(leftButtonText);
		dialog.getDialogView().setRightButtonText(rightButtonText);
		dialog.getDialogView().setListener(listener);
		dialog.setVisibility(View.VISIBLE);
	}
	
	private void hideDialog() {
		if (dialog != null) {
			dialog.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A dialog that exists but is hidden does not count, so back presses then fall through to the
	 * default behaviour.
	 */
	private boolean isDialogShowing() {
		return (dialog != null 
			&& dialog.getVisibility() == View.VISIBLE);
	}
}
