/*
 * Builds and sends the encrypted request that confirms a bank-card payment, and parses the reply
 * into a ConfirmPayResult. buildParams takes the user id, token and pay password from the intent,
 * and the order id, SMS code and card password from the params. It signs them, encrypts them under
 * a fresh random key, and RSA-encrypts that key. It sends the two results as k and d to the fixed
 * address from getUrl. parseResponse hands the reply JSON to parseResult.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.crypto.RsaUrlEncoder;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ConfirmPayTask extends HttpAsyncTask {

	private Intent intent;

	@Override
	protected Object parseResponse(JSONObject jsonObject) {
		return parseResult(jsonObject);
	}

	public ConfirmPayTask(Context context, Intent intent, HttpAsyncTask.HttpCallback callback) {
		super(context, callback, true);
		this.intent = intent;
	}

	@Override
	protected String buildUrl(Context context, String... params) {
		// Returns no address; the endpoint comes from getUrl instead.
		return null;
	}

	@Override
	protected Map buildParams(Context context, String... aParam) {
		
		// Missing intent data returns null with a log, but too few params, checked next, throws
		// instead.
		if(intent == null){
			PayLog.logError("MMBankCardConfirmPayTask", "Intent is null!");
			return null;
		}

		if(aParam == null || aParam.length < 3){
			throw new IllegalArgumentException("@ConfirmPayTask: params is null or length illegal!");
		}
		String qid = intent.getStringExtra("qihoo_user_id");

		if(TextUtils.isEmpty(qid)){
			PayLog.logError("MMBankCardConfirmPayTask", "Qid is null!");
			return null;
		}

		String accessToken = intent.getStringExtra("access_token");
		if(TextUtils.isEmpty(accessToken)){
			PayLog.logError("MMBankCardConfirmPayTask", "Access token is null!");
			return null;
		}

		String orderId = getParam(0,aParam);
		if(TextUtils.isEmpty(orderId)){
			PayLog.logError("MMBankCardConfirmPayTask", "Order Id is null!");
			return null;
		}

		String smsCode = getParam(1, aParam);
		String cardPwd = getParam(2, aParam);
		String payPwd = intent.getStringExtra("pay_pwd");
		// Logs only whether the pay password is empty, never its value.
		PayLog.logError("MMBankCardConfirmPayTask", "confirm pwd empty:" + TextUtils.isEmpty(payPwd));

		String tCookie = "";
		String qCookie = "";


		// Index 0 supplies qcookie and index 1 tcookie. substring(2) drops the first two
		// characters of each non-empty entry.
		String[] qtCookies = CookieManager2.getCookies();

		if (!TextUtils.isEmpty(qtCookies[0])) {
			qCookie = qtCookies[0].substring(2);
		}

		if (!TextUtils.isEmpty(qtCookies[1])) {
			tCookie = qtCookies[1].substring(2);
		}

		// TreeMap iterates its keys in sorted order, so the map reaches signParams with keys
		// sorted alphabetically.
		TreeMap<String, String> unencryptedParams = new TreeMap<String, String>();
		unencryptedParams.put("user_id", qid);
		unencryptedParams.put("access_token", accessToken);
		unencryptedParams.put("order_id", orderId);
		unencryptedParams.put("app_key", NetworkUtils.getAppKey(context));
		unencryptedParams.put("yaphonepwd", payPwd);
		unencryptedParams.put("qcookie", qCookie);
		unencryptedParams.put("tcookie", tCookie);
		// The SMS code and card password are sent only when non-empty, so one or both can be
		// absent from the signed set.
		if (!TextUtils.isEmpty(smsCode)) {
			unencryptedParams.put("smscode", smsCode);
		}
		if (!TextUtils.isEmpty(cardPwd)) {
			unencryptedParams.put("cardpwd", cardPwd);
		}

		String signedParams = NetworkUtils.signParams(unencryptedParams, NetworkUtils.getSecret(context));
		// A new symmetric key is made for every request and kept in the inherited encryptKey
		// field.
		encryptKey = CryptoUtils.generateRandomKey();
		String data = CryptoUtils.encrypt(signedParams, encryptKey);
		// The server gets the random key only in this RSA-encrypted form (k) alongside the
		// symmetric ciphertext (d).
		String key = RsaUrlEncoder.getInstance().encrypt(encryptKey);
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("k", key);
		params.put("d", data);

		PayLog.log("MMBankCardConfirmPayTask", getUrl(), "?k=", key, "&d=", data);
		return params;
	}

	@Override
	protected String getUrl() {
		return "https://api.gamepay.example/bankpay/confirmpay.json";
	}

	/**
	 * Returns null for a null reply. A missing error_code defaults to -1, so such a reply is not
	 * treated as success.
	 */
	protected ConfirmPayResult parseResult(JSONObject jsonObject) {
		if (jsonObject != null) {
			ConfirmPayResult result = new ConfirmPayResult();
			result.errorCode = jsonObject.optInt("error_code", -1);
			result.errorMessage = jsonObject.optString("error");
			result.orderId = jsonObject.optString("order_id");
			return result;
		}
		return null;
	}

	/**
	 * errorCode starts at -1, so isSuccess is true only when the server explicitly returned 0.
	 * needsReauth is true for just two specific server codes.
	 */
	public static class ConfirmPayResult {
		private int errorCode = -1;
		private String errorMessage;
		private String orderId;

		public boolean isSuccess() {
			return errorCode == 0;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public String getOrderId() {
			return orderId;
		}

		public boolean needsReauth() {
			return errorCode == 600116 || errorCode == 600122;
		}
	}
}
