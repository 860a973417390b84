/*
 * Fetches one page of payment history in the background. It builds key-sorted request parameters
 * from the intent, signs them with the app secret, and encrypts the signed string with a fresh
 * random key. That key is itself RSA-encrypted, and both are posted to the history endpoint. The
 * response string goes to the base class and then to the callback, if one was set before the
 * result arrived.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.crypto.RsaUrlEncoder;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.common.task.AsyncIntentTask;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;

import java.util.HashMap;
import java.util.TreeMap;

public class HistoryRecordTask extends AsyncIntentTask {

	private ResultCallback callback;
	private final int PAGE_SIZE = 15;   // 每页返回的记录条数
	private int count;

	public HistoryRecordTask(Context context,int count,Intent intent) {
		super(context,intent);
		this.count = count;
	}

	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackgroundTask(String... params){
		return buildHistoryRequest(params);
	}

	private String buildHistoryRequest(String... args) {
		// Picks the page after those the already-loaded count fills, rounding a partial page up:
		// count 30 gives page 3, count 31 gives page 4, and count 0 gives page 1.
		int paginate = count / PAGE_SIZE;
		int modulus = count % PAGE_SIZE;
		int currentPage = modulus == 0 ? paginate : (paginate + 1);
		int page = count == 0 ? 1 : (currentPage + 1);
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("page", String.valueOf(page));
		params.put("page_size", String.valueOf(PAGE_SIZE));
		params.put("app_key", NetworkUtils.getAppKey(context));
		params.put("user_id", intent.getStringExtra("qihoo_user_id"));
		params.put("access_token", intent.getStringExtra("access_token"));
		params.put("order_type", intent.getStringExtra("order_type"));

		String type = intent.getStringExtra("Type");
		// With "all", no type filter is sent.
		if (!type.equals("all")) {
			params.put("type", type);
		}
		params.put("t", String.valueOf(System.currentTimeMillis()));
		PayLog.log("HistoryRecordTask", "count = ", count);
		PayLog.log("HistoryRecordTask", "page = ", page);
		String unencrypted = NetworkUtils.signParams(params, NetworkUtils.getSecret(context));
		PayLog.log("HistoryRecordTask", "https://api.gamepay.example/page/history_list_v2");
		// A new random key is made for each request; it is kept in errorMessage and also given to
		// post.
		errorMessage = CryptoUtils.generateRandomKey();
		String encrypted = CryptoUtils.encrypt(unencrypted, errorMessage);
		String k = RsaUrlEncoder.getInstance().encrypt(errorMessage);
		HashMap<String, Object> postData = new HashMap<String, Object>();
		// "k" carries the RSA-encrypted key, and "d" carries the encrypted signed parameters.
		postData.put("k", k);
		postData.put("d", encrypted);
		return new OkHttpExecuter(context).post("https://api.gamepay.example/page/history_list_v2", postData, errorMessage);
	}

	@Override
	protected void onResult(String jsonData) {
		super.onResult(jsonData);
		// Without a callback, the result reaches only the base class.
		if (callback != null) {
			callback.onResult(jsonData);
		}

	}

	public interface ResultCallback {
		public void onResult(String jsonData);
	}
}
