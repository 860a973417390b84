/*
 * Sends anti-addiction authentication checks and other requests to a remote HTTP service,
 * attaching the SdkCore session cookie when there is one. checkAuthenticationFromIntent reads the
 * token, user id and check type from an Intent and passes them to checkAuthentication.
 * checkAuthentication validates them, builds query parameters and sends them through request and
 * requestWithCookie with signing off. A successful body with a non-empty "ret" array is wrapped in
 * an envelope whose error_code is 0. The callback chain finally hands a single string to the
 * IDispatcherCallback, while requestEncrypted is a separate path built on EncryptedHttpRequest.
 */
package com.qihoo.antiaddiction;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qihoo.antiaddiction.http.EncryptedHttpRequest;
import com.qihoo.antiaddiction.http.SignedHttpRequest;
import com.qihoo.antiaddiction.http.model.HttpResult;
import com.qihoo.antiaddiction.http.model.ResponseCallback;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.IntentUtils;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AntiAddiction {
	

	public static boolean request(@NonNull String path, HashMap outerVars,
			HashMap innerVars, ResponseCallback callback) {
		// The public entry always passes sign=false, so no request made through it is signed.
		return requestWithCookie(false/*sign*/,path,outerVars,innerVars,callback);
	}

	private static boolean requestWithCookie(boolean sign,@NonNull String path,
			HashMap outerVars, HashMap innerVars, ResponseCallback callback) {
		SignedHttpRequest request = new SignedHttpRequest();
		request.setSignEnabled(sign);
		String cookie = SdkCore.getCookie();
        // A null or empty cookie sends no Cookie header at all, rather than an empty one.
        if(!TextUtils.isEmpty(cookie)){
        	request.addHeader("Cookie", cookie);
        }
		return request.request(SdkCore.getActivity(), path, outerVars, innerVars, callback);
	}

    public static boolean checkAuthentication(String accessToken, String qid, final String idcardCheckType, final ResponseCallback callback){
        // An empty token or qid skips the network call. The callback gets code -1 synchronously,
        // with the JSON error text in message, and the method returns false. The token is checked
        // first, so when both are empty only the token error is reported.
        if(TextUtils.isEmpty(accessToken)){
            final String result = "{\"error_code\":\"-1\",\"error_msg\":\"防沉迷参数ACCESS_TOKEN为空，无法调用防沉迷\",\"content\":\"" +
                    "防沉迷参数ACCESS_TOKEN为空，无法调用防沉迷" +
                    "\"}";
            HttpResult httpResult = new HttpResult();
            httpResult.message = result;
            httpResult.data = null;
            httpResult.code = -1;
            if(callback!= null){
                callback.onResult(httpResult);
            }
            return false;
        }
        if(TextUtils.isEmpty(qid)){
            final String result = "{\"error_code\":\"-1\",\"error_msg\":\"防沉迷参数QIHOO_USER_ID为空，无法调用防沉迷\",\"content\":\"" +
                    "防沉迷参数QIHOO_USER_ID为空，无法调用防沉迷" +
                    "\"}";
            HttpResult httpResult = new HttpResult();
            httpResult.message = result;
            httpResult.data = null;
            httpResult.code = -1;
            if(callback!= null){
                callback.onResult(httpResult);
            }
            return false;
        }
        HashMap outerVars = new HashMap<>();
        outerVars.put("qids",qid);
        outerVars.put("access_token",accessToken);
        // idcardCheckType is not validated and may be put into the map as null.
        outerVars.put("idcard_check_type",idcardCheckType);

        return request("https://mpay.mgame.360.cn/user/check_authentication.json?", outerVars, null, new ResponseCallback() {
            @Override
            public void onResult(HttpResult result) {
                if(result!= null && result.isSuccess()){
                    // temp keeps the raw body so that any failure in the try block leaves data as
                    // the original response text.
                    String temp = result.data;

                    Logger.log("654okhttp","防沉迷原始数据 （母体）："+"【"+result.data+"】");

                    try {
                        JSONObject json = new JSONObject(result.data);
                        JSONArray ret = json.getJSONArray("ret");
                        // getJSONArray throws when "ret" is missing, so the null test never
                        // decides the outcome. Only the length check does. For example,
                        // {"ret":[...]} becomes
                        // {"error_code":"0","error_msg":...,"content":{"ret":[...]}}. An empty
                        // "ret" array leaves the body unwrapped.
                        if(ret!=null && ret.length() > 0 ){
                            result.data = "{\"error_code\":\"0\",\"error_msg\":\"请求成功\",\"content\":"+result.data+"}";
                            Logger.log("654okhttp","组合防沉迷数据（母体）"+" SUCCESS："+"【"+result.data+"】");
                        }
                    } catch (Exception e) {
                        result.data = temp;
                    }
                }

                // The caller's callback fires for every outcome, including failed or null results.
                if(callback != null){
                    callback.onResult(result);
                }
            }
        });

    }

    //外层调用校验方法。
    public static void checkAuthenticationFromIntent(Intent intent, final IDispatcherCallback callback) {
        // With a null intent or callback, nothing is sent and nothing is reported.
        if(intent == null || callback == null){
            return;
        }
        String accessToken = intent.getStringExtra("access_token");
        String qid = intent.getStringExtra("qihoo_user_id");
        String idcardCheckType = IntentUtils.getIdCardCheckType(intent);
        checkAuthentication(accessToken, qid,idcardCheckType, new ResponseCallback() {
            @Override
            public void onResult(HttpResult result) {
                String msg = "未知错误检查网络";
                // Success forwards data, wrapped or raw. Failure forwards message, which holds the
                // JSON error text for empty parameters. A null result or empty message falls back
                // to the default network-error text.
                if(result!= null && result.isSuccess()){
                    msg = result.data;
                    callback.onFinished(msg);
                }else{
                    if(result != null && !TextUtils.isEmpty(result.message)){
                        msg = result.message;
                    }
                    callback.onFinished(msg);
                }
            }
        });
    }


    public static boolean requestEncrypted(@NonNull String path,HashMap outerVars,StringBuilder data,
			ResponseCallback callback) {
		// Unlike request, this path has no signing switch and sends the StringBuilder body through
		// requestEncrypted.
		EncryptedHttpRequest request = new EncryptedHttpRequest();
		String cookie = SdkCore.getCookie();
        if(!TextUtils.isEmpty(cookie)){
        	request.addHeader("Cookie", cookie);
        }
		return request.requestEncrypted(SdkCore.getActivity(), path, outerVars, data, callback);
	}

}
