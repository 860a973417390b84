/*
 * Sends HTTP requests through a shared OkHttp client and hands each HttpResult to a
 * ResponseCallback. doRequest puts outerVars into the URL via buildGetUrl, sends innerVars as a
 * POST form or multipart body (or a GET when there are none), then either enqueues the call or
 * runs it on the calling thread. Both paths end in handleResponse or handleFailure, which fill
 * currentResult and call back on the Activity's UI thread when the context is an Activity.
 * Subclasses override the protected builders and readResponse.
 */
package com.qihoo.antiaddiction.http;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qihoo.antiaddiction.http.model.HttpResult;
import com.qihoo.antiaddiction.http.model.ResponseCallback;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.stat.StatEvents;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

public class BaseRequest {
	/**
	 * Shared by all instances and subclasses; doRequest refuses to send when it holds no client.
	 */
	protected static final HttpClientHolder client = new HttpClientHolder();
	protected HashMap headers = null;
	/**
	 * False makes doRequest block on execute, which Android forbids on the main thread.
	 */
	protected boolean async = true;
	/**
	 * Replaced at the start of every doRequest and is the object the callback receives.
	 */
	private HttpResult currentResult = null;
	protected boolean enabled = true;
	private boolean multipart = false;

	/**
	 * Returns false for a null or finishing Activity; otherwise returns doRequest's result, which
	 * is true once the call is sent, not when it succeeds.
	 */
	public boolean request(@NonNull Activity activity, @NonNull String path,HashMap outerVars,HashMap innerVars,ResponseCallback callback){
		if(activity == null || activity.isFinishing()){
			return false;
		}
		return doRequest(activity,path,outerVars,innerVars,callback);
	}

    public void enableMultipart(){
		multipart = true;
    }

	public void addHeader(String key,String value){
		if(headers==null){
			headers = new HashMap();
		}
		headers.put(key, value);
	}

	/**
	 * A User-Agent set earlier through addHeader is kept; only a missing one gets the SDK value.
	 */
	private HashMap addDefaultHeaders(HashMap headers){
		if(headers == null){
			headers = new HashMap();
		}
		String useragent = NetworkUtils.getUserAgent(SdkCore.getContext());
		if(!headers.containsKey("User-Agent"))
			headers.put("User-Agent", useragent);
		return headers;
	}

	/**
	 * Returns false before sending when the context, path, client or built URL is missing; errors
	 * after that reach the callback instead.
	 */
	protected boolean doRequest(@NonNull final Context context,String path, HashMap outerVars,HashMap innerVars, final ResponseCallback callback){
		if(context == null || TextUtils.isEmpty(path)){
			return false;
		}
		if(client.getClient()==null){
			return false;
		}
		currentResult = new HttpResult();
		outerVars = prepareParams(context,outerVars);
		currentResult.url = buildGetUrl(context,path,outerVars,currentResult);
        com.qihoo.gamecenter.sdk.common.cloud.Logger.log("httpUrl","httpUrl = " + currentResult.url);

		// buildGetUrl in a signing subclass returns null when signing fails, which ends the
		// request here.
		if(TextUtils.isEmpty(currentResult.url))
			return false;
		Request.Builder requestBuilder = new Request.Builder().url(currentResult.url);
		if(innerVars != null && innerVars.size()>0){
			if(multipart){
				MultipartBody body = buildMultipartBody(innerVars,currentResult);
				requestBuilder.method("POST", body);
			}else {
				FormBody  formBody = buildFormBody(innerVars,currentResult);
				requestBuilder.method("POST", formBody);
			}
		}else{
			requestBuilder.method("GET", null);
		}
		headers = addDefaultHeaders(headers);
		if(headers != null && headers.size() > 0){
			requestBuilder.headers(Headers.of(headers));
		}
		Request _request = requestBuilder.build();
		final Call call = client.getClient().newCall(_request);
		boolean handleFailure = false;
		if(async){
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					handleFailure(context,currentResult,callback,e);
				}

				@Override
				public void onResponse(Call call, Response response) {
					handleResponse(context,currentResult,callback,response);
				}
			});
		}else{
			try {
				Response response = call.execute();
				// Once a response exists, a later IOException no longer reports a second failure.
				handleFailure = true;
				if(response == null){
					handleFailure(context,currentResult,callback,null);
				}else{
					handleResponse(context,currentResult,callback,response);
				}
			} catch ( IOException e){
				if(!handleFailure)
					handleFailure(context,currentResult,callback,e);
			}
		}
		return true;
	}

	/**
	 * Without a callback the response is not read. A finishing Activity gets no callback at all.
	 */
	private void handleResponse(@NonNull final Context context,@NonNull final HttpResult result,ResponseCallback callback,Response response){
		if(callback == null){
			return;
		}
		readResponse(context,response,result);
		if(context instanceof Activity){
			Activity _ac = (Activity)context;
			if(!_ac.isFinishing()){
				_ac.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(result);
					}
				});
			}
		}else{
			callback.onResult(result);
		}
	}

	/**
	 * e is null when execute returned no response. With a message and a live network, the URL and
	 * message are reported as an HTTP error event; errors while reporting are swallowed.
	 */
	private void handleFailure(@NonNull final Context context, @NonNull final HttpResult result, final ResponseCallback callback, IOException e){
		if(result == null || context == null){
			return;
		}
		result.exception = e;
		if(e != null
				&& !TextUtils.isEmpty(e.getMessage()) && NetworkUtils.isNetworkAvailable(context)){
			try {
				HashMap map = new HashMap();
				map.put("errurl", result.url);
				map.put("errmsg", e.getMessage());
				SdkCore.reportEvent(context, StatEvents.HTTP_ERROR, map);

				com.qihoo.gamecenter.sdk.common.cloud.Logger.log("654okhttp","OKhttp 错误上报【"+result.url+"】ERROR【"+e.getMessage()+"】");

			} catch(Exception _e){
			}
		}
		if(callback != null){
			if(context instanceof Activity){
				Activity _ac = (Activity)context;
				if(!_ac.isFinishing()){
					_ac.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResult(result);
						}
					});
				}
			}else{
				callback.onResult(result);
			}
		}
	}



	protected String buildGetUrl(Context context,String baseUrl, HashMap params,HttpResult result){
		if(context == null || TextUtils.isEmpty(baseUrl)
				|| params==null || params.size()<=0){
			return baseUrl;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(baseUrl);
		int count = 0;
		Iterator it = params.entrySet().iterator();
		while(it.hasNext()){
			count++;
			Map.Entry<String,String> entry = (Map.Entry<String, String>) it.next();
			if(entry == null){
				continue;
			}
			String key = entry.getKey();
			String value = entry.getValue();
			if(TextUtils.isEmpty(key)
					||TextUtils.isEmpty(value)){
				continue;
			}
			builder.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(value) );
			if(count<params.size()){
				builder.append("&");
			}
		}
		return builder.toString();
	}

	/**
	 * Returns null for an empty map, but doRequest only calls it with a non-empty one.
	 */
	protected FormBody buildFormBody(HashMap params,HttpResult result){
		if(params==null || params.size()<=0 || result==null){
			return null;
		}
		FormBody.Builder builder = new FormBody.Builder();
		Set<Map.Entry<String,String>> set = params.entrySet();
		for (Map.Entry<String, String> entry : set) {
			if(entry == null){
				continue;
			}
			String key = entry.getKey();
			String value = entry.getValue();
			if(TextUtils.isEmpty(key)
					||TextUtils.isEmpty(value)){
				continue;
			}
			builder.add(key, value);
		}
		return builder.build();
	}

    protected MultipartBody buildMultipartBody(HashMap params, HttpResult result){
        if(params == null || params.size() <= 0 || result == null){
            return null;
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        Set<Map.Entry<String,String>> entrySet = params.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            if(entry == null){
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            if(TextUtils.isEmpty(key)
				 ||TextUtils.isEmpty(value)){
                continue;
            }
            builder.addFormDataPart(key,value);
        }
        return builder.build();
    }


	/**
	 * Hook for subclasses; here the URL parameters pass through unchanged.
	 */
	protected HashMap prepareParams(Context context,HashMap innerVars) {
		return innerVars;
	}

	/**
	 * The whole body is stored in data before parsing so subclasses can decrypt it. A non-2xx
	 * status sets code to the status and message to text such as "HTTP 404"; any exception, such
	 * as a body that is not JSON, sets code -1.
	 */
	protected void readResponse(@NonNull Context context, Response response,HttpResult result){
		try {
			result.data = response.body().string();
			if(!response.isSuccessful()){
				result.code = response.code();
				result.message = "HTTP " + response.code();
				return;
			}
			parseResult(result.data, result);
		} catch (Exception e) {
			result.code = -1;
		} finally {
			response.close();
		}
	}

	/** Reads error_code and error_msg of the server's JSON into the result: none means success. */
	protected HttpResult parseResult(String json, HttpResult result) throws Exception {
		JSONObject object = new JSONObject(json);
		result.code = object.optInt("error_code", 0);
		// Keeps the earlier message when error_msg is absent, so {"error_code":5} gives code 5 and
		// an unchanged message.
		result.message = object.optString("error_msg", result.message);
		return result;
	}
	
}
