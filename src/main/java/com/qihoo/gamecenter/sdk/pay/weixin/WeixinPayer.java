/*
 * Starts a WeChat payment. It checks that the client app is installed, requests an order through
 * OrderRequestTask while a progress dialog shows, and maps the server's JSON reply to a
 * PayCallback status. When the reply carries usable paydata, callWeixinApi reads its channel
 * fields and either passes a comma-joined order string to HPlugin.pay or opens a WAP page through
 * openWapPage. startWeixinOrder must run first because it sets the activity and callback that
 * later steps use, and the response handler sets orderId before callWeixinApi copies it into
 * static fields of APayContainer.
 */
package com.qihoo.gamecenter.sdk.pay.weixin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.heepay.plugin.api.HPlugin;
import com.qihoo.gamecenter.sdk.common.StatReporter;
import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.common.res.ResourceHelper;
import com.qihoo.gamecenter.sdk.common.stat.StatHelper;
import com.qihoo.gamecenter.sdk.common.task.HttpCallback;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.login.plugin.LoginDispatcher;
import com.qihoo.gamecenter.sdk.login.plugin.LoginMode;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.pay.PayTypes.PayCallback;
import com.qihoo.gamecenter.sdk.pay.PayTypes.PayStatus;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;
import com.qihoo.gamecenter.sdk.pay.component.CouponManager;
import com.qihoo.gamecenter.sdk.pay.view.APayContainer;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinPayer {

	/**
	 * Set only by startWeixinOrder, and callWeixinApi reads it, so calling callWeixinApi on a
	 * fresh instance would use a null activity.
	 */
	private Activity activity;
	private PayCallback callback;
	boolean isPaying = false;
	String payData;
	/**
	 * Filled from the order reply's "order_id" and later copied into APayContainer.heepayOrderId
	 * or APayContainer.wapOrderId.
	 */
	String orderId = null;

	/**
	 * Relies on getPackageInfo throwing NameNotFoundException for an absent package; any other
	 * exception is not caught here and propagates to the caller.
	 */
	private boolean isPackageInstalled(Context context, String packageName) {
		boolean isInstalled = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packageName, 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	/**
	 * 启动微信支付
	 */
	public void startWeixinOrder(final Activity activity, String orderurl, PayCallback payCallback) {

		this.activity = activity;
		this.callback = payCallback;

		// Runs before any reporting, dialog or request, so a missing client ends at once with
		// FAILURE and no network call.
		if (!isPackageInstalled(WeixinPayer.this.activity, "com.tencent.mm")) {
			callback.onPayResult(PayStatus.FAILURE, "", "未安装微信客户端");
			return;
		}
		Logger.debug("wxpay", "orderurl:" + orderurl);
		StatReporter.report(WeixinPayer.this.activity, true, "order_weixin_start", false, false, null);

		// The dialog shown here is dismissed as the first step of onResult, so it closes on every
		// reply the task delivers.
		CouponManager.INSTANCE.show(WeixinPayer.this.activity,
				ResourceHelper.getString(ResourceHelper.ResourceKey.pay_on_going));
		OrderRequestTask orderTask = new OrderRequestTask(activity, new HttpCallback() {
			@Override
			public void onResult(int status, String msg, JSONObject json) {
				CouponManager.INSTANCE.dismiss();
				Logger.debug("wxpay", "json:" + json);
				// A nonzero status means the request itself failed; the task's message goes to the
				// callback with LOCERROR.
				if (status != 0) {
					// 创建订单失败
					callback.onPayResult(PayStatus.LOCERROR, "", msg);
					StatHelper.onEvent(WeixinPayer.this.activity, "360sdk_pay_wxpay_fail",
							StatHelper.buildParams(msg));
					StatReporter.report(WeixinPayer.this.activity, true, "order_weixin_end_fail", true, false, msg);

				} else if (json != null) {
					PayLog.info("QiHooPayWeixin", "下单请求结果：" + json.toString());
					String temp = json.toString();
					// The test searches the serialized text, so it matches these words anywhere,
					// in keys or in values; missing keys then come back from optString as "".
					if (temp.indexOf("paydata") >= 0
							&& temp.indexOf("code") >= 0) {
						String code 		= json.optString("code");
						String paydata	= json.optString("paydata");
						orderId 				= json.optString("order_id");

						// Only code "S" with a non-empty paydata goes on to payment; for example
						// {"code":"S","paydata":""} takes the failure branch.
						if ("S".equals(code) && !TextUtils.isEmpty(paydata)) {
							PayLog.info("QiHooPayWeixin", "下单成功：准备调用微信支付");
							WeixinPayer.this.payData = paydata;
							callWeixinApi(paydata);
							
							// uba----下单成功
							StatReporter.report(WeixinPayer.this.activity, true, "order_weixin_end_succ", true, true, null);
						} else {
							PayLog.info("QiHooPayWeixin", "下单失败：orderId=" + orderId + "，paydata=" + paydata);
							StatHelper.onEvent(WeixinPayer.this.activity, "360sdk_pay_wxpay_fail",
									StatHelper.buildParams(paydata));
							// An empty orderId gives ORDER_FAILURE with the localized message;
							// otherwise the result is FAILURE with paydata as the message.
							callback.onPayResult(
									TextUtils.isEmpty(orderId) ? PayStatus.ORDER_FAILURE
											: PayStatus.FAILURE,
									"",
									TextUtils.isEmpty(orderId) ? ResourceHelper
											.getString(ResourceHelper.ResourceKey.order_num_achieve_fail)
											: paydata);
							// uba----下单失败
							StatReporter.report(WeixinPayer.this.activity, true, "order_weixin_end_fail", true, false, "订单格式有错");
						}
						
					} else if (temp.indexOf("error_code") >= 0) {

						// A missing or non-numeric error_code becomes Integer.MAX_VALUE, which
						// falls through to the last branch below and yields ORDER_FAILURE with
						// errMsg.
						int errCode 		= json.optInt("error_code", Integer.MAX_VALUE);
						String errMsg 	= json.optString("error");
							// errCode 0 together with an order_id counts as a finished order that
							// needs no client call, so SUCCESS is sent with that orderId.
							if (errCode == 0) {
								orderId  = json.optString("order_id");
								if (!TextUtils.isEmpty(orderId)) {
									PayLog.info("QiHooPayWeixin", "下单成功：不必调用");
									// 下单成功：不必调用
									callback.onPayResult(PayStatus.SUCCESS, orderId, "");
									// uba----下单成功：不必调用
									StatReporter.report(WeixinPayer.this.activity, true, "order_weixin_end_succ", true, true, "登录失效");
								} else {
									PayLog.info("QiHooPayWeixin", "下单失败：errCode=" + errCode + "，orderId=" + orderId + "errMsg："+ errMsg);
									StatHelper.onEvent(WeixinPayer.this.activity, "360sdk_pay_wxpay_fail",
											StatHelper.buildParams(errCode + ":" + errMsg));
									// orderId is always empty in this branch, so the ternaries
									// always choose ORDER_FAILURE and the localized message.
									callback.onPayResult(
											TextUtils.isEmpty(orderId) ? PayStatus.ORDER_FAILURE
													: PayStatus.FAILURE,
													"",
													TextUtils.isEmpty(orderId) ? ResourceHelper
															.getString(ResourceHelper.ResourceKey.order_num_achieve_fail)
															: errMsg);
									StatReporter.report(WeixinPayer.this.activity, true, "order_weixin_end_fail", true, false, errMsg);
								}
							} else {
								PayLog.info("QiHooPayWeixin", "下单失败");
								StatHelper.onEvent(WeixinPayer.this.activity, "360sdk_pay_wxpay_fail",
										StatHelper.buildParams(errCode + ":" + errMsg));
								// Error codes are grouped as follows: two codes give ORDER_FAILURE
								// with the server's error text, two give TOKEN_INVALID, four give
								// QT_INVALID, and any other code gives ORDER_FAILURE with errMsg.
								if (errCode == 400 || errCode == 4009909) {
									callback.onPayResult(PayStatus.ORDER_FAILURE, "", json.optString("error"));
									StatReporter.report(WeixinPayer.this.activity, true, "order_weixin_end_fail", true, false, json.optString("error"));
								}else if(errCode == 4010201 || errCode == 4010202){
									callback.onPayResult(PayStatus.TOKEN_INVALID, "","登录已失效,请重新登录");
									StatReporter.report(WeixinPayer.this.activity, true, "order_weixin_end_fail", true, false, "登录失效");
								}else if (errCode == 4009911 || errCode == 4009912 || errCode == 4009914 || errCode == 4009913) {
									callback.onPayResult(PayStatus.QT_INVALID, "", "登录已失效,请重新登录");
									StatReporter.report(WeixinPayer.this.activity, true, "order_weixin_end_fail", true, false, "登录失效");
								}else {
									callback.onPayResult(PayStatus.ORDER_FAILURE, "", errMsg);
									StatReporter.report(WeixinPayer.this.activity, true, "order_weixin_end_fail", true, false, errMsg);
								}
							}
					}
				} else {
					// Reached when status is 0 but json is null, which is reported as
					// ORDER_FAILURE with an empty message.
					PayLog.info("QiHooPayWeixin", "下单失败");
					StatHelper.onEvent(WeixinPayer.this.activity, "360sdk_pay_wxpay_fail",
							StatHelper.buildParams(""));
					callback.onPayResult(PayStatus.ORDER_FAILURE, "", "");
					StatReporter.report(WeixinPayer.this.activity, true, "order_weixin_end_fail", true, false, "未知错误");
				}
			}

		});
		// The URL goes to the task, and the anonymous HttpCallback above handles its result
		// through onResult.
		orderTask.execute(orderurl);
	}

	/**
	 * 调用微信支付
	 * 
	 * @param orderInfo
	 */
	public void callWeixinApi(String orderInfo) {
		PayLog.info("QiHooPayWeixin", "调用微信支付接口+orderInfo:" + orderInfo);

		StatReporter.report(activity, true, "pay_weixin_start", false, false, null);
		
		String bank_trade_code = "";
		String inner_trade_code = "";
		String channel_type = "";
		String url = "";
		String angent_id = "";
		String down_params = "";
		// If parsing fails, every field keeps "", so channel_type is empty and the final else
		// runs, where the empty url opens no page.
		try {
			JSONObject jObject = new JSONObject(orderInfo);
			bank_trade_code = jObject.optString("bank_trade_code");
			inner_trade_code = jObject.optString("inner_trade_code");    
			channel_type = jObject.optString("channel_type");
			url	= jObject.optString("url");
			angent_id	= jObject.optString("angent_id");
			down_params	= jObject.optString("now_params");
			
		} catch (JSONException e) {
			PayLog.error("QiHooPayWeixin", e.toString());
		}
		
		// HEEPAY_WEIXIN uses the plugin. The four WAP channel names, and an empty channel_type,
		// each set the weixin_wap_pay flag, store orderId in wapOrderId and open url if it is
		// non-empty. Any other non-empty value does nothing.
		if (!TextUtils.isEmpty(channel_type)) {
			if (channel_type.equals("HEEPAY_WEIXIN")) {
				// An empty agent id is replaced with the literal string "HEEPAY_AGENT_ID" before
				// the order string is built.
				if (TextUtils.isEmpty(angent_id)) {
					angent_id = "HEEPAY_AGENT_ID";
				}
				payWithHeepay(bank_trade_code, inner_trade_code, angent_id);
				// heepayOrderId is assigned only after HPlugin.pay has been called inside
				// payWithHeepay.
				APayContainer.heepayOrderId = orderId; 
			} else if (channel_type.equals("HEEPAY_WEIXIN_WAP")) {
				FlagStore.putBoolean(activity, "weixin_wap_pay", true);
				APayContainer.wapOrderId = orderId;
				if (!TextUtils.isEmpty(url )) {					
					// Only ORIENTATION_LANDSCAPE gives true; every other orientation is passed as
					// false.
					openWapPage(activity, activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, url);
				}
			} else if (channel_type.equals("IPAY_WEIXIN_WAP")) {
				FlagStore.putBoolean(activity, "weixin_wap_pay", true);
				APayContainer.wapOrderId = orderId;
				if (!TextUtils.isEmpty(url)) {
					openWapPage(activity, activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, url);
				}
			} else if (channel_type.equals("CIB_WEIXIN_WAP")) {
				FlagStore.putBoolean(activity, "weixin_wap_pay", true);
				APayContainer.wapOrderId = orderId;
				if (!TextUtils.isEmpty(url)) {
					openWapPage(activity, activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, url);
				}
			} else if (channel_type.equals("FAC_WEIXIN_WAP")) {
				FlagStore.putBoolean(activity, "weixin_wap_pay", true);
				APayContainer.wapOrderId = orderId;
				if (!TextUtils.isEmpty(url)) {
					openWapPage(activity, activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, url);
				}
			}
		} else {
			FlagStore.putBoolean(activity, "weixin_wap_pay", true);
			APayContainer.wapOrderId = orderId;
			if (!TextUtils.isEmpty(url)) {
				openWapPage(activity, activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, url);
			}
		}
	}
	
	/**
	 * Static, so it can be called without an instance. It returns early with a toast when no
	 * network is available. Otherwise it loads ContainerActivity by name and launches it in the
	 * web layer with the given title, URL and orientation. Any exception, such as the class not
	 * being found, is logged and not rethrown.
	 */
	public static void openWapPage(Activity activity, boolean isLandscape, String url) {
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			ToastUtil.show(activity, LoginMode.getString(LoginMode.ResKey.network_not_connected));
			return;
		}
		
		try {
			Class cls = Class.forName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
			if (cls != null) {
				Intent in = new Intent();
				in.putExtra("function_code", LoginDispatcher.WEB_LAYER);
				in.putExtra("WEBVIEW_LAYER_EXTRA_TITLE", "微信支付");
				in.putExtra("WEBVIEW_LAYER_EXTRA_URL", url);
				in.putExtra("WEBVIEW_LAYER_EXTRA_LOAD_URLDATA", false);
			
				in.putExtra("screen_orientation", isLandscape);
				in.putExtra("is_in_sdk_call", true);
				// Uses the calling activity's own package name, so ContainerActivity must belong
				// to the same application.
				in.setClassName(activity.getPackageName(), cls.getName());
				
				activity.startActivity(in);
			}
		} catch (Exception e) {
			DebugLog.error("QiHooPayWeixin", "", e);
		}
	}

	/**
	 * 使用汇付实现微信支付
	 */
	private void payWithHeepay(String bankTradeCode, String innerTradeCode,
			String agentId) {
		// The fields are joined by commas in a fixed order: bank trade code, agent id, inner trade
		// code, then "30". For example ("B1","A","I9") becomes "B1,A,I9,30".
		String[] parts = { bankTradeCode, agentId, innerTradeCode, "30" };
		String orderinfo = "";
		for (int i = 0; i < parts.length; i++) {
			orderinfo = orderinfo.concat(parts[i] + ",");
		}
		// The loop adds a comma after every part, so this strips the final one; parts is never
		// empty, so this check always passes.
		if (orderinfo.endsWith(",")) {
			orderinfo = orderinfo.substring(0, orderinfo.length() - 1);
		}
		HPlugin.pay(activity, orderinfo);
	}
}
