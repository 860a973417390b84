/*
 * Concrete login request that runs LoginManager.login and turns its JSON reply into a listener
 * notification. doLogin reports a start event and passes a LoginTaskHandler whose handleResult
 * does one of three things. On errno 0 it stores user details in CookieManager2 and emits either a
 * wrapped token or the raw status. On a nonzero errno it sends a failure and reports an error or
 * warning event. On an empty or unparsable reply it sends a generic failure. onFinished finishes
 * the host, so every notification closes it.
 */
package com.qihoo.gamecenter.sdk.login.plugin.logic;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.EventReporter;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.JsonUtils;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.login.plugin.task.TaskResultHandler;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginConfig;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginManager;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkLoginRequest extends LoginRequest{
	
	public SdkLoginRequest(LoginConfig config, LoginListener listener) {
		// Passing -1 as startTime makes notifyAfterDelay notify immediately, with no minimum
		// delay.
		super(-1, config, listener);
	}
	
	/**
	 * Each show* method chooses its event label by config.getRequestLoginType(): types 2 to 5 each
	 * have a label, and any other type reports nothing.
	 */
	private void showRequestError(LoginConfig config, String errno){
		switch (config.getRequestLoginType()) {
		case 2:
			EventReporter.report(host.getContext(), "执行用户名密码登录请求失败", true, errno, false, false, true);
			break;
		case 3:
			EventReporter.report(host.getContext(), "执行使用Token登录请求失败", true, errno, false, false, true);
			break;
		case 4:
			EventReporter.report(host.getContext(), "执行使用QT登录请求失败", true, errno, false, false, true);
			break;
		case 5:
			EventReporter.report(host.getContext(), "执行使用短信校验码登录请求失败", true, errno, false, false, true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uses the same labels as showRequestError but passes false instead of true as the third
	 * report argument.
	 */
	private void showRequestWarning(LoginConfig config, String errno){
		switch (config.getRequestLoginType()) {
		case 2:
			EventReporter.report(host.getContext(), "执行用户名密码登录请求失败", false, errno, false, false, true);
			break;
		case 3:
			EventReporter.report(host.getContext(), "执行使用Token登录请求失败", false, errno, false, false, true);
			break;
		case 4:
			EventReporter.report(host.getContext(), "执行使用QT登录请求失败", false, errno, false, false, true);
			break;
		case 5:
			EventReporter.report(host.getContext(), "执行使用短信校验码登录请求失败", false, errno, false, false, true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Passes the success flag as the third report argument.
	 */
	private void showRequestResult(LoginConfig config, boolean success){
		switch (config.getRequestLoginType()) {
		case 2:
			EventReporter.report(host.getContext(), "执行用户名密码登录请求成功", success, "", false, false, true);
			break;
		case 3:
			EventReporter.report(host.getContext(), "执行使用Token登录请求成功", success, "", false, false, true);
			break;
		case 4:
			EventReporter.report(host.getContext(), "执行使用QT登录请求成功", success, "", false, false, true);
			break;
		case 5:
			EventReporter.report(host.getContext(), "执行使用短信校验码登录请求成功", success, "", false, false, true);
			break;
		default:
			break;
		}
	}
	
	private void showRequestStart(LoginConfig config){
		switch (config.getRequestLoginType()) {
		case 2:
			EventReporter.report(host.getContext(), "执行用户名密码登录请求开始", false, "", false, false, true);
			break;
		case 3:
			EventReporter.report(host.getContext(), "执行使用Token登录请求开始", false, "", false, false, true);
			break;
		case 4:
			EventReporter.report(host.getContext(), "执行使用QT登录请求开始", false, "", false, false, true);
			break;
		case 5:
			EventReporter.report(host.getContext(), "执行使用短信校验码登录请求开始", false, "", false, false, true);
			break;
		default:
			break;
		}
	}

	@Override
	public void doLogin(boolean fullScreen, boolean silent) {
		
		showRequestStart(config);
		
		LoginManager.login(host.getContext(), host.getIntent(), config, new LoginTaskHandler(), silent);
	}
	
	private class LoginTaskHandler extends TaskResultHandler{
		
		@Override
		public void onResult(String result, Context context) {
			super.onResult(result, context);
			handleResult(context ,getContent());
		}
		
		private void handleResult(Context context,String content){
			
			boolean tokenError = false;
			if(!TextUtils.isEmpty(content)){
				DebugLog.log("LoginReqToSdk" , "LoginReqToSdk login result="+ content);
				
			    try{
					JSONObject resStatus = new JSONObject(content);
					// A missing or non-numeric errno defaults to -1, which takes the failure path.
					int errno = resStatus.optInt("errno",-1);
					
					if(errno == 0){
						/**
						 * 保存Qid，qid不为空时不再出现error时的toast
						 */
						JSONObject userObj = resStatus.optJSONObject("user");
						// The qid is saved only when a "user" object exists and contains that key.
						if(userObj != null){
							if(userObj.has("qid")){
								String qid = userObj.getString("qid");
								CookieManager2.saveQid(context, qid);
							}
						}
						
						// The nickname falls back to the username when it is empty; each value is
						// stored only when non-empty.
						String nickname = JsonUtils.getString(userObj, "nickname");
						if(TextUtils.isEmpty(nickname)){
							nickname = JsonUtils.getString(userObj, "username");
						}
						
						String userName = JsonUtils.getString(userObj, "username");
						if(!TextUtils.isEmpty(userName)){
							CookieManager2.setUserName(userName);
						}
						if(!TextUtils.isEmpty(nickname)){
							CookieManager2.setNickname(nickname);
						}
						CookieManager2.setAvatar(JsonUtils.getString(userObj, "head_pic"));
						
						// qoauth_token holds a JSON string that is parsed again below.
						String accessToken = JsonUtils.getString(userObj,"qoauth_token");
						
						Logger.debug("LoginReqToSdk", "accessToken empty="+TextUtils.isEmpty(accessToken));
						
						// The token is wrapped as {errno 0, data, server_code} only when it parses
						// and contains access_token. In every other case, including a parse error
						// that is only logged, control falls through to notifyLogin with the whole
						// response.
						if(!TextUtils.isEmpty(accessToken)){
							showRequestResult(config,true);
							JSONObject accessTokenObj = null;
							Logger.debug("LoginReqToSdk", "accessTokenObj不是空");
							try{
								accessTokenObj = new JSONObject(accessToken);
								String server_code = accessTokenObj.optString("server_code", "");
								if(accessTokenObj.has("access_token")){
									JSONObject tokenResultObj =new JSONObject();
									tokenResultObj.put("errno", 0);
									tokenResultObj.put("data", accessTokenObj);
									tokenResultObj.put("server_code", server_code);
									Logger.debug("LoginReqToSdk", "accessTokenObj不是空,通知结果");
									notifyAfterDelay(tokenResultObj);
									return;
								}
							}  catch (Exception e) {
								Logger.error("LoginReqToSdk", "handle s Token Result error!", e);
							}
								
						}
						notifyLogin(resStatus);
						return;
					}
					
					// Only login type 4 with a positive errno calls host.onQtError; the default -1
					// does not.
					if(config.getRequestLoginType() == 4){
						if(errno > 0){
							host.onQtError(true);
						}
					}
					// Reporting happens after notifyFailure, which has already reached onFinished
					// and host.finish().
					notifyFailure(resStatus);
					// Codes 5010 and 5011 are reported with the warning variant; every other
					// nonzero code uses the error variant.
					if(errno == 5010 || errno == 5011){
						showRequestWarning(config,errno+"");
					}else{
						showRequestError(config,errno+"");
					}
				}catch(JSONException e){
					DebugLog.error("LoginReqToSdk", "handle login res error!",e);
					/**
					 * 解析结果错误
					 */
					tokenError = true;
					showRequestError(config,"handle login res error!");
				}
				
			}else{
				/**
				 * 网络请求结果为空
				 */
				host.onAuthFailed(true);
				tokenError = true;
				showRequestError(config,"network login res error!");
			}
			
			if (tokenError) {
				DebugLog.log("LoginReqToSdk" ,"get qt failed in sdk req");
				JSONObject errResult = buildErrorResult(true);
				notifyFailure(errResult);
			}
		
		}

		@Override
		public void handleError(JSONObject resultObj, Context context) {
			// Shows an error only when error_code is nonzero and no user id is stored. A missing
			// error_code or error_msg throws JSONException, which is only logged.
			if(resultObj != null){
				try{
					int errno = resultObj.getInt("error_code");
					if(errno != 0){
						boolean noQid = TextUtils.isEmpty(CookieManager2.getQihooUserId());
						if(noQid){
							showError(context, errno, resultObj.getString("error_msg"), true);
						}
					}
				}catch(JSONException ex){
					DebugLog.error("LoginReqToSdk" , "show toast error!" , ex);
				}
			}
		}
	} 

	@Override
	protected void onFinished() {
		// Called at the end of every notifyLogin, so the host is finished after each success or
		// failure.
		host.finish();
	} 

	
}
