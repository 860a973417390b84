/*
 * Sends the payload text encrypted instead of as plain fields: it is encrypted with this
 * instance's key from getSignKey, the key is encrypted with RsaUrlEncoder, and the two go as
 * multipart POST fields k and d. URL signing is off, so outerVars stay plain in the query.
 */
package com.qihoo.antiaddiction.http;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qihoo.antiaddiction.http.model.HttpResult;
import com.qihoo.antiaddiction.http.model.ResponseCallback;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.crypto.RsaUrlEncoder;

import java.util.HashMap;

import okhttp3.Response;

public class EncryptedHttpRequest extends SignedHttpRequest {
	private HashMap encryptedParams = null;
	public EncryptedHttpRequest() {
		super();
		setSignEnabled(false);
		enableMultipart();
	}
	
	/**
	 * Leaves encryptedParams as it was when data is empty.
	 */
	private boolean encryptParams(StringBuilder data) {
		if(data == null || data.length()<=0){
			return false;
		}
		String encryptedData = CryptoUtils.encrypt(data.toString(), getSignKey());
        String encryptedKey = RsaUrlEncoder.getInstance().encrypt(getSignKey());
		encryptedParams = new HashMap();
		encryptedParams.put("k", encryptedKey);
		encryptedParams.put("d", encryptedData);
		return true;
	}
	
	
	public boolean requestEncrypted(@NonNull Activity activity, @NonNull String path,HashMap outerVars,StringBuilder data,ResponseCallback callback){
		if(activity == null || activity.isFinishing()){
			return false;
		}
		encryptParams(data);
		return doRequest(activity,path,outerVars,encryptedParams,callback);
	}
	
	/**
	 * A body the base parse could not read as success is decrypted with the same key and parsed
	 * again; on code 0 data becomes the decrypted text, and a decrypt or parse failure sets code
	 * -1.
	 */
	@Override
	protected void readResponse(@NonNull Context context, Response response,HttpResult result) {
		super.readResponse(context, response, result);
		if(result==null||TextUtils.isEmpty(result.data)
				|| TextUtils.isEmpty(getSignKey())
				|| result.exception != null || result.code==0){
			return;
		}
		String decrypted = CryptoUtils.decrypt(result.data, getSignKey());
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
	
	
	
}
