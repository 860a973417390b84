/*
 * Default TaskListener that parses a task's string result as JSON, keeps it for later reads and
 * reports server errors. onResult calls the prepare hook, stores the raw string, parses it and
 * then checks error_code. Subclasses can override prepare and showError, and they read the content
 * object through getContent afterwards. getContent returns null until a parsed result holds a
 * content object.
 */
package com.qihoo.gamecenter.sdk.login.plugin.task;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对TaskListener的扩展
 * 在BaseTask中使用
 *
 */
public class TaskResultHandler implements TaskListener {
	
	/**
	 * Not reset on each call, so an empty or unparsable later result leaves the earlier object in
	 * place.
	 */
	private JSONObject jsonResult = null;
	private String networkResult;
	
	/**
	 * 准备,做解析网络结果之前预处理
	 */
	public void prepare() {};
	
	@Override
	public void onResult(String result, Context context) {
		prepare();
		networkResult = result;
		parseJson(result);
		handleError(jsonResult, context);
		
		DebugLog.d("BaseTaskTermination", "networkResult = ", networkResult);
		DebugLog.d("BaseTaskTermination", "json = ", jsonResult);
	}
	
	private void parseJson(String result) {
		// An empty result or a parse failure leaves jsonResult unchanged instead of throwing.
		if (!TextUtils.isEmpty(result)) {
			try {
				jsonResult = new JSONObject(result);
			} catch (Exception e) {
				DebugLog.e("BaseTaskTermination", "", e);
			}
		}
	}

	/**
	 * 获取内容
	 */
	public String getContent() {
		String res = null;
		JSONObject obj = null;
		if (jsonResult != null) {
			obj = extractContent(jsonResult);
			if (obj != null) {
				DebugLog.d("BaseTaskTermination", "network content = ", obj);
				res = obj.toString();
			}
		}
		return res;
	}
	
	private JSONObject extractContent(JSONObject json) {
		JSONObject content = null;
		try {
			content = jsonResult.getJSONObject("content");
		} catch (JSONException e) {
			DebugLog.e("BaseTaskTermination", "", e);
		}
		return content;
	}
	
	/**
	 * Only a nonzero error_code calls showError. A missing error_code or error_msg is logged and
	 * nothing is shown. Example: error_code 1001 with error_msg "x" calls showError(context, 1001,
	 * "x", false).
	 */
	public void handleError(JSONObject json, Context context) {
		if (json != null) {
			try {
				int code = json.getInt("error_code");
				if (code != 0) {
					String desc = json.getString("error_msg");
					showError(context, code, desc, false);
				}
			} catch (JSONException e) {
				DebugLog.e("BaseTaskTermination", "", e);
			}
		}
	}
	
	/**
	 * Passes the error to NetworkUtils.reportServerError. Subclasses can override this to handle
	 * errors another way.
	 */
	public void showError(Context context, int code, String desc,
			boolean needMsg) {
		NetworkUtils.reportServerError(context, code, desc, needMsg);
	};
}
