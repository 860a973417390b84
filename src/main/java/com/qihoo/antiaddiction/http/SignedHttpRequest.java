/*
 * Signs each request's URL parameters and decrypts responses with the same per-instance key.
 * buildGetUrl adds the RsaUrlEncoder-encrypted key as rkey, digests the sorted parameters,
 * encrypts "sign=" plus the digest with the key and appends it as signid. The key is kept in
 * HttpResult.key so readResponse can decrypt a body that did not parse as success. With signing
 * off, the base URL building is used.
 */
package com.qihoo.antiaddiction.http;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qihoo.antiaddiction.http.model.HttpResult;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;
import com.qihoo.gamecenter.sdk.common.crypto.RsaUrlEncoder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Response;

public class SignedHttpRequest extends BaseRequest {
	private boolean signEnabled = true;
	/**
	 * Made on the first getSignKey call and reused for every later request of this instance.
	 */
	protected String signKey = null;

	public void setSignEnabled(boolean enabled) {
		signEnabled = enabled;
	}

	public boolean isSignEnabled() {
		return signEnabled;
	}

	/**
	 * A generated key that is empty or not eight characters long is replaced by a fixed built-in
	 * key.
	 */
	public String getSignKey() {
		if(!TextUtils.isEmpty(signKey))
			return signKey;
		signKey = CryptoUtils.generateRandomKey();
		if(TextUtils.isEmpty(signKey) || signKey.length()!=8){
			signKey = "(^y{,K4~";
		}

		return signKey;
	}
	
	@Override
	protected String buildGetUrl(Context context, String baseUrl,
			HashMap params, HttpResult result) {
		if(!isSignEnabled())
			return super.buildGetUrl(context, baseUrl, params, result);
		// Here and on every signing failure null is returned, so doRequest stops without sending.
		if(context == null || TextUtils.isEmpty(baseUrl)){
			return null;
		}
		if(params == null){
			params = new HashMap();
		}
		result.key = getSignKey();
		String key = RsaUrlEncoder.getInstance().encrypt(result.key);
		if(TextUtils.isEmpty(key))
			return null;
		// Added before the digest, so rkey is itself signed; the caller's map gains this entry.
		params.put("rkey", key);
		String sign = computeSign(params);
		if(TextUtils.isEmpty(sign))
			return null;
		String signID = signWithKey(sign, result.key);
		if(TextUtils.isEmpty(signID))
			return null;
		StringBuilder builder = new StringBuilder();
		builder.append(baseUrl);
		Set<Map.Entry<String, String>> set = params.entrySet();
		for (Map.Entry<String,String> entry : set) {
			if(entry == null){
				continue;
			}
			String _key = entry.getKey();
			String value = entry.getValue();
			if(TextUtils.isEmpty(_key)
					||TextUtils.isEmpty(value)){
				continue;
			}
			// Each pair ends in '&' because signid always follows, e.g. {a=1} gives baseUrl +
			// "a=1&rkey=…&signid=…" in HashMap iteration order.
			builder.append(URLEncoder.encode(_key) + "=" + URLEncoder.encode(value) + "&");
		}

		builder.append("signid"+"="+URLEncoder.encode(signID));
		return builder.toString();
	}

	/**
	 * Example: {b=2, a=1} yields "a1" and "b2", which are sorted and joined to "a1b2" and then
	 * digested; entries with an empty key or value are skipped.
	 */
	private String computeSign(HashMap params) {
		if(params == null || params.size()<=0){
			return null;
		}
		String result = null;
		List unsigned = new ArrayList();
		Set<Map.Entry<String, String>> set = params.entrySet();
		for (Map.Entry<String,String> entry : set) {
			if(entry == null){
				continue;
			}
			String key = entry.getKey();
			String value = entry.getValue();
			if(TextUtils.isEmpty(key)
					||TextUtils.isEmpty(value)
					){
				continue;
			}

			unsigned.add(key + value);
		}
		Collections.sort(unsigned);
		StringBuilder builder = new StringBuilder();
		for (String string : (List<String>) unsigned) {
			builder.append(string);
		}
		result = DigestUtils.digest(builder.toString());
		return result;
	}
	
	private String signWithKey(String sign,String key) {
		String result = null;
		if(TextUtils.isEmpty(sign)
				||TextUtils.isEmpty(key)){
			return result;
		}
		result = "sign="+sign;
		result = CryptoUtils.encrypt(result, key);
		return result;
	}
	
	/**
	 * Only a nonzero code with a body and a key set by buildGetUrl leads to decryption; a decrypt
	 * or parse failure sets -1, and data is replaced only when the decrypted JSON reports code 0.
	 */
	@Override
	protected void readResponse(@NonNull Context context, Response response,HttpResult result) {
		super.readResponse(context, response, result);
		if(result==null||TextUtils.isEmpty(result.data)
				|| TextUtils.isEmpty(result.key)
				|| result.exception != null || result.code==0){
			return;
		}
		String decrypted = CryptoUtils.decrypt(result.data, result.key);
		if(TextUtils.isEmpty(decrypted)){
			result.code = -1;
			return;
		}
		try{
			result = parseResult(decrypted, result);
		}catch (Exception e) {
			result.code = -1;
			return;
		}
		try{
			if(result.code == 0){
				result.data = decrypted;
			}
		}catch (Exception e) {
			result.code = -1;
			return;
		}
	}
	

	@Override
	protected FormBody buildFormBody(HashMap params, HttpResult result) {
		return super.buildFormBody(params, result);
	}
	
	
}
