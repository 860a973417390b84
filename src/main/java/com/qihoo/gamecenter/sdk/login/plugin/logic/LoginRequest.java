/*
 * Base class for a login request: it holds the config, the result listener and a host that
 * supplies the Context and Intent and receives failure callbacks. startAuthLogin hands an
 * AuthTaskHandler to LoginManager.authorize; that handler parses the JSON reply, reports events,
 * and routes it to notifyAfterDelay on success or notifyFailure otherwise. Both paths end in
 * notifyLogin, which calls the listener and then the subclass's onFinished. setHost must be called
 * before startAuthLogin or doLogin, because host is dereferenced without a null check.
 */
package com.qihoo.gamecenter.sdk.login.plugin.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.EventReporter;
import com.qihoo.gamecenter.sdk.login.plugin.task.TaskResultHandler;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginConfig;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginManager;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginRequest {
	
	public static interface LoginHost{
		Context getContext();
		Intent getIntent();
		void onAuthFailed(boolean retry);
		void onQtError(boolean retry);
		void finish();
	}
	
	/**
	 * Wall-clock milliseconds when the login began; a value of zero or less turns off the
	 * minimum-duration delay in notifyAfterDelay.
	 */
	private long startTime;

	protected LoginListener listener;
	protected LoginConfig config; 
	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so delayed
	 * notifications run on that thread.
	 */
	private Handler handler = new Handler();
	
	public LoginRequest(long startTime, LoginConfig config, LoginListener listener){
		this.startTime = startTime;
		this.config = config;
		this.listener = listener;
	}
	
	protected LoginHost host = null;
	public void setHost(LoginHost host){
		this.host = host;
	}
	
	/**
	 * Delays the success callback until at least 3000 ms have passed since startTime. Example:
	 * 1200 ms elapsed gives remaining 1800, so notifyLogin is posted 1800 ms later; 3500 ms
	 * elapsed gives remaining -500, so it runs at once. When startTime <= 0, elapsedTime stays -1,
	 * the elapsedTime > 0 test fails, and notification is immediate.
	 */
	protected void notifyAfterDelay(final JSONObject object){
		long elapsedTime = -1;
		if(startTime > 0){
			elapsedTime = System.currentTimeMillis() - startTime ;
			DebugLog.log("LoginReq", "elapsedTime="+ elapsedTime);
		}
		final long minDuration = 3000;
		long remainingTime = minDuration - elapsedTime;
		if(elapsedTime > 0 && remainingTime > 0){
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					notifyLogin(object);
				}
				
			} , remainingTime);
			DebugLog.log("LoginReq", "remainingTime="+ remainingTime);
		}else{
			notifyLogin(object);
		}
		
	}
	
	/**
	 * Ensures every failure carries an "errno": an existing value is kept, a missing one becomes
	 * -1, and a null input becomes {errno:-1, errmsg:"no data"}.
	 */
	protected void notifyFailure(JSONObject resultError){
		if(resultError != null && resultError.has("errno") == false){
			try {
				resultError.put("errno", -1);
				
			} catch (JSONException e) {
				DebugLog.error("LoginReq", "notifyLoginFail error!" , e);
			}
		}else if(resultError == null){
			resultError = new JSONObject();
			try {
				resultError.put("errno", -1);
				resultError.put("errmsg", "no data");
			} catch (JSONException e) {
				DebugLog.error("LoginReq", "notifyLoginFail error!" , e);
			}
		}
		notifyLogin(resultError);
	}
	
	/**
	 * onFinished runs even when the listener is null or reports itself invalid, so the host is
	 * finished whether or not anyone receives the result.
	 */
	protected void notifyLogin(final JSONObject token){
		if(listener != null && !listener.isInvalid()){
			DebugLog.log("LoginReq" ,"notifyLogin=" + (token != null ? token.toString() : "null"));
			listener.onResult(token);
		}
		
		onFinished();
	}
	
	protected abstract void onFinished();
	
	/**
	 * Holds only inner_errno and inner_errmsg (4005 when qtError, otherwise 4003); because it has
	 * no "errno", notifyFailure adds errno -1 to it.
	 */
	protected JSONObject buildErrorResult(boolean qtError){
		int error = qtError ? 4005 : 4003;
		String inner_errmsg = qtError ? "login get qt failed!" : "login get token failed!";
		JSONObject error_result = null;
		try{
			error_result = new JSONObject();
			error_result.put("inner_errno", error);
			error_result.put("inner_errmsg", inner_errmsg);
		}catch (Exception e){
			 
		}
		return error_result;
	}
	
	
	/**
	 * Only reports an event and never notifies anyone. Keys are checked in the order access_token,
	 * error_code, errno; null or unparsable JSON is reported as a null result.
	 */
	private void handleAuthResult(String resultJson){
		JSONObject resultObj = null;
		if(resultJson != null){
			try {
				resultObj = new JSONObject(resultJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(resultObj != null){
			if(resultObj.has("access_token")){
				EventReporter.report(host.getContext() , "授权登录成功" , true, "" , true, false, true) ;
			}else if(resultObj.has("error_code")){
				String errorCode = "";
				try{
					errorCode = resultObj.getString("error_code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String error = resultObj.optString("error", "");
				EventReporter.report(host.getContext() , "授权登录失败" , true, "errno:" + errorCode + ",errmsg:" + error, false, false, true) ;
			}else if(resultObj.has("errno")){
				String errorCode = "";
				try{
					errorCode = resultObj.getString("errno");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				EventReporter.report(host.getContext() , "授权登录失败" , true, "" + errorCode, false, false, true) ;
			}else{
				EventReporter.report(host.getContext() , "授权登录失败" , true , "" + resultObj, false, false, true) ;
			}
		}else{
			EventReporter.report(host.getContext() , "授权登录失败" , true , "授权结果为null", false, false, true) ;
		}
	}
	
	
	
	public void startAuthLogin(boolean silent) {
		EventReporter.report(host.getContext() , "授权登录开始" , false , "", false , false , true);
		LoginManager.authorize(host.getContext(), host.getIntent(), 
				config, new AuthTaskHandler() , silent);
	}


	private class AuthTaskHandler extends TaskResultHandler{

		@Override
		public void onResult(String result, Context context) {
			super.onResult(result, context);
			handleResult(getContent());
		}
		
		/**
		 * Reporting runs first, then exactly one outcome follows. An access_token reply is wrapped
		 * as {errno 0, data, server_code}; an error_code reply is converted to errno/errmsg; an
		 * errno reply passes through unchanged. Any other reply, an empty one or a parse error
		 * falls back to buildErrorResult(false).
		 */
		private void handleResult(String result){
			
			handleAuthResult(result);
			
			boolean tokenError = false;
			
			if(!TextUtils.isEmpty(result)){
				DebugLog.log("LoginReq" , "LoginReqToSdk auth result="+ result);
				try{
					DebugLog.log("LoginReq" ,"auth resultJson=" + result);
					JSONObject resultObj = new JSONObject(result);
					
					String server_code = resultObj.optString("server_code", "");
					
					if(resultObj.has("access_token")){
						JSONObject tokenResultObj = new JSONObject();
						tokenResultObj.put("errno", 0);
						tokenResultObj.put("data", resultObj);
						tokenResultObj.put("server_code", server_code);
						notifyAfterDelay(tokenResultObj);
					}else if(resultObj.has("error_code")){
						JSONObject tokenResultObj = new JSONObject();
						String errno = resultObj.getString("error_code");
						String errmsg = resultObj.optString("error", "");
						// A non-numeric error_code makes Integer.valueOf throw; the generic catch
						// then sets tokenError.
						tokenResultObj.put("errno", Integer.valueOf(errno));
						tokenResultObj.put("errmsg", errmsg);
						tokenResultObj.put("server_code", server_code);
						notifyFailure(tokenResultObj);
					}else if(!resultObj.has("errno")){
						tokenError = true;
					}else{
						notifyFailure(resultObj);
					}
					
				}catch(Exception e){
					DebugLog.error("LoginReq", "handle Token Result error!",e);
					tokenError = true;
				}
			}else{
				// An empty result triggers both the host's retry callback and the generic error
				// notification below.
				host.onAuthFailed(true);
				tokenError = true;
			}
			
			if (tokenError) {
				DebugLog.log("LoginReq" ,"auth failed!");
				JSONObject errResult = buildErrorResult(false);
				notifyFailure(errResult);
			}
		
		}
	}
	
	public void setListener(LoginListener listener) {
		this.listener = listener;
	}


	public abstract void doLogin(boolean fullScreen, boolean silent);
}
