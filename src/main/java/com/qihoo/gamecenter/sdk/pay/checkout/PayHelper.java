/*
 * Builds the signed pay request URL and launches the checkout's follow-up screens. buildPayUrl
 * picks an endpoint, appends device identifiers, then appends the query from buildQueryParams.
 * That query is built from Intent order fields plus app and device data, collected in a sorted map
 * and signed with the app secret through NetworkUtils.signParams. Each start method clones the
 * incoming Intent, stamps a function_code and is_in_sdk_call on the copy and starts it; two of
 * them start for a result, with request codes 107 and 108. getPayResultMessage turns a numeric
 * result into the result string that PayFlow passes back to the CallbackActivity.
 */
package com.qihoo.gamecenter.sdk.pay.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.gamecenter.sdk.common.cloud.ResultFactory;
import com.qihoo.gamecenter.sdk.common.res.ResourceHelper;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.stat.qos.QhOaidUtils;
import com.qihoo.gamecenter.sdk.support.userconfig.UserConfigTask;

import java.util.TreeMap;

public class PayHelper {
	//validate false，不需要创建订单，只需要拼接支付链接
	public static String buildPayUrl(Context context, Intent intent, boolean validate) {
		// With validate true or order_source "1", the create_order endpoint is used; otherwise
		// mobile_pay is used, with m2 as its first parameter. Each base ends in ? or &, so later
		// parameters and the signed query are appended directly.
		String partUrl = "";
		if (validate || "1".equals(intent.getStringExtra(PayFlow.INTENT_FIELD_ORDER_SOURCE))) 
			partUrl = "https://" + PayFlow.BASE_URL + "/recharge/create_order.json?";
		else 
			partUrl = "https://" + PayFlow.BASE_URL + "/internal/mobile_pay.json" + "?m2=" + NetworkUtils.getM2(context) + "&";
		// When isFreeWayPay holds, the free-way endpoint replaces whichever base was chosen above.
		if (PayFlow.isFreeWayPay(intent)) {
			partUrl = "https://" + PayFlow.BASE_URL + "/simple/free_way_pay.json" + "?";
		}
		// Identifiers that are empty are sent as blank values. Both are read before either is
		// appended, so an exception while reading them skips both parameters and the URL is still
		// built.
		try{
			String qdasM2 = QhOaidUtils.getQdasM2(context);
			Logger.debug("qh_oaid", "3qdasM2=", qdasM2);
			String oaid = QhOaidUtils.getOaidFromSdk();
			Logger.debug("qh_oaid", "3oaid=", oaid);
			partUrl += "qdas_m2=" + (TextUtils.isEmpty(qdasM2) ? "" : qdasM2)  + "&";
			partUrl += "oaid=" + (TextUtils.isEmpty(oaid) ? "" : oaid)  + "&";
		}catch (Exception e){

		}
		String queryString = buildQueryString(context, intent, validate);
		// the signed query carries the access token, so only the base part is logged
		PayLog.info("QiHooPayHelper", "generatePayUrl=" + partUrl);
		partUrl += queryString;
		return partUrl;
	}

	private static String buildQueryString(Context a_context, Intent intent, boolean validate) {
		return buildQueryParams(a_context, intent, validate);
	}

	private static String buildQueryParams(Context a_context, Intent intent, boolean validate) {
		// TreeMap keeps its keys in ascending order whatever the insertion order, so signParams
		// always receives the parameters in the same order. getStringExtra results that are null
		// are stored as null values.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(PayFlow.TEMPLATE_ACCESS_TOKEN, intent.getStringExtra(PayFlow.INTENT_FIELD_ACCESS_TOKEN));
		params.put(PayFlow.TEMPLATE_AMOUNT, intent.getStringExtra(PayFlow.INTENT_FIELD_PAY_AMOUNT));
		
		params.put(PayFlow.TEMPLATE_APP_EXT_1, intent.getStringExtra(PayFlow.INTENT_FIELD_MEMO));
		params.put(PayFlow.TEMPLATE_APP_EXT_2, intent.getStringExtra(PayFlow.INTENT_FIELD_EXT));
		params.put(PayFlow.TEMPLATE_QONE_EXT_1, intent.getStringExtra(PayFlow.INTENT_FIELD_EXT_1));
		params.put(PayFlow.TEMPLATE_QONE_EXT_2, intent.getStringExtra(PayFlow.INTENT_FIELD_EXT_2));
		params.put(PayFlow.TEMPLATE_QONE_EXT_3, intent.getStringExtra(PayFlow.INTENT_FIELD_EXT_3));
		
		params.put(PayFlow.TEMPLATE_APP_KEY, NetworkUtils.getAppKey(a_context));
		params.put(PayFlow.TEMPLATE_APP_ORDER_ID, intent.getStringExtra(PayFlow.INTENT_FIELD_APP_ORDER_ID));
		params.put(PayFlow.TEMPLATE_APP_UID, intent.getStringExtra(PayFlow.INTENT_FIELD_APP_USER_ID));
		params.put(PayFlow.TEMPLATE_APP_UNAME, intent.getStringExtra(PayFlow.INTENT_FIELD_APP_USER_NAME));
		params.put(PayFlow.TEMPLATE_BANK_CODE, intent.getStringExtra(PayFlow.INTENT_FIELD_BANK_CODE));
		params.put(PayFlow.TEMPLATE_PAY_MODE, PayFlow.TEMPLATE_PAY_MODE_VALUE);
		params.put(PayFlow.TEMPLATE_NOTIFY_URI, intent.getStringExtra(PayFlow.INTENT_FIELD_NOTIFY_URI));
		// The query's order_source comes from order_source_real, while the endpoint choice reads
		// the order_source extra.
		params.put(PayFlow.TEMPLATE_ORDER_SOURCE, intent.getStringExtra(PayFlow.INTENT_FIELD_REALORDER_SOURCE));
		params.put(PayFlow.TEMPLATE_IPAY_NEW_VERSION, PayFlow.TEMPLATE_IPAY_NEW_VERSION_VALUE);
		// return_uri, token_id, order_token, device_info, quick_info and risk_control are added
		// only when non-empty, so absent ones stay out of the signed set.
		String returnUri = intent.getStringExtra("return_uri");
		if (!TextUtils.isEmpty(returnUri)) {
			params.put(PayFlow.TEMPLATE_RETURN_URI, returnUri);
		}
		params.put(PayFlow.TEMPLATE_PLATFORM_ID, PayFlow.TEMPLATE_PLATFORM_ID_VALUE);
		params.put(PayFlow.TEMPLATE_PRODUCT_ID, intent.getStringExtra(PayFlow.INTENT_FIELD_PRODUCT_ID));
		params.put(PayFlow.TEMPLATE_PRODUCT_NAME, intent.getStringExtra(PayFlow.INTENT_FIELD_PRODUCT_NAME));
		params.put(PayFlow.TEMPLATE_SIGN_TYPE, PayFlow.TEMPLATE_SIGN_TYPE_VALUE);

		params.put(PayFlow.TEMPLATE_USER_ID, intent.getStringExtra(PayFlow.INTENT_FIELD_QIHOO_USER_ID));
		params.put(PayFlow.TEMPLATE_SIGN_ATTR, PayFlow.TEMPLATE_SIGN_ATTR_VALUE);
		params.put(PayFlow.TEMPLATE_PLATFORM_SRC, NetworkUtils.getPackageName(a_context));
		params.put(PayFlow.TEMPLATE_RET_ORDERID, PayFlow.TEMPLATE_RET_ORDERID_VALUE);
		params.put(PayFlow.TEMPLATE_CRYPT_TYPE, PayFlow.TEMPLATE_CRYPT_TYPE_VALUE);
		boolean isQiKu = CookieManager2.isQikuLogin();
		String isqiku = isQiKu ? PayFlow.TEMPLATE_IS_QIKU_VALUE_YES : PayFlow.TEMPLATE_IS_QIKU_VALUE_NO;
		params.put(PayFlow.TEMPLATE_IS_QIKU, isqiku);
		
		String channel = NetworkUtils.getChannel(a_context);
		params.put(PayFlow.TEMPLATE_CHANNEL, channel);
		String bankCode = intent.getStringExtra(PayFlow.INTENT_FIELD_BANK_CODE);
		String token_id = intent.getStringExtra(PayFlow.INTENT_FIELD_TOKEN_ID);
		String token = intent.getStringExtra(PayFlow.INTENT_FIELD_ORDER_TOKEN);
		if (!TextUtils.isEmpty(token_id))
			params.put(PayFlow.TEMPLATE_TOKEN_ID, token_id); 
		if (!TextUtils.isEmpty(token))
			params.put(PayFlow.TEMPLATE_ORDER_TOKEN, token); 
		
		// Coupon and qcoin fields are sent only when all three hold: a bank code is set, the
		// request goes to mobile_pay (the endpoint condition negated), and pay_amount is a valid
		// amount.
		if (!TextUtils.isEmpty(bankCode)) {
			long amount = 0;
			try {
				// A missing or unparsable pay_amount leaves amount at 0, which isInvalidAmount
				// accepts, so the coupon fields are still added. For example, "abc" gives 0 and
				// passes, while "250" parses but fails the multiple-of-100 test.
				amount = Long.parseLong(intent.getStringExtra(PayFlow.INTENT_FIELD_PAY_AMOUNT));
			} catch (Exception e) {
			}
			if (!(validate || "1".equals(intent.getStringExtra(PayFlow.INTENT_FIELD_ORDER_SOURCE))) && !PayFlow.isInvalidAmount(amount)) {
				params.put(PayFlow.TEMPLATE_COUPONCODE, intent.getStringExtra(PayFlow.INTENT_FIELD_COUPON_ID));
				params.put(PayFlow.TEMPLATE_COUPON_AMOUNT, intent.getStringExtra(PayFlow.INTENT_FIELD_COUPON_AMOUNT));
				final boolean useqihoobi = intent.getBooleanExtra(PayFlow.INTENT_FIELD_USE_QIHOOBI, false);
				// The qcoin amount and the pay token are added together, and only when use_qihoobi
				// is true; it defaults to false when absent.
				if (useqihoobi) {
					params.put(PayFlow.TEMPLATE_QCOIN_AMOUNT, intent.getStringExtra(PayFlow.INTENT_FIELD_QIHOO_AMOUNT));
					params.put(PayFlow.TEMPLATE_YAPHONEPWD_TOKEN, intent.getStringExtra(PayFlow.INTENT_FIELD_PAY_TOKEN));
				}
			}
		}
		String deviceInfo = NetworkUtils.getDeviceInfo(a_context);
		if (!TextUtils.isEmpty(deviceInfo)) {
			params.put(PayFlow.TEMPLATE_DEVICE_INFO, deviceInfo);
		}
		String quickInfo = UserConfigTask.buildQuickInfo(a_context);
		if (!TextUtils.isEmpty(quickInfo)) {
			params.put(PayFlow.TEMPLATE_QUICK_INFO, quickInfo);
		}
		String riskControl = UserConfigTask.buildRiskControl(a_context);
		if (!TextUtils.isEmpty(riskControl)) {
			params.put(PayFlow.TEMPLATE_RISK_CONTROL, riskControl);
		}
		
		//统计
		if (!QHConfig.isSafeModel(a_context)) {
			String st = StatParams.build(PayFlow.TEMPLATE_RET_ORDERID_VALUE);
			params.put(PayFlow.TEMPLATE_ST, st);
		}
		
		// Signs the collected parameters with the app secret; the returned string is the whole
		// query that buildPayUrl appends to the base.
		return NetworkUtils.signParams(params, NetworkUtils.getSecret(a_context));
	}

	/**
	 * Maps known codes to text: -2 is proceeding, -1 cancelled, 0 success, 1 failure, and 4010201
	 * a fixed token-expired message. Any other code gets the unknown-error text.
	 * ResultFactory.buildResult wraps the code together with the text.
	 */
	public static String getPayResultMessage(int result) {
		String msg = ResourceHelper.getString(ResourceHelper.ResourceKey.unknown_error);
		if (result == -2)
			msg = ResourceHelper.getString(ResourceHelper.ResourceKey.pay_proceeding);
		else if (result == -1)
			msg = ResourceHelper.getString(ResourceHelper.ResourceKey.pay_cancel);
		else if (result == 0)
			msg = ResourceHelper.getString(ResourceHelper.ResourceKey.pay_succeed);
		else if (result == 1)
			msg = ResourceHelper.getString(ResourceHelper.ResourceKey.pay_fail);
		else if (result == 4010201)
			msg= "token已失效";
		
		return ResultFactory.buildResult(result, msg, null);
	}
	
	public static void startCustomerService(Activity activity, Intent intent, String defaultTab) {
		// A missing or non-numeric tab falls back to 0, so "2" gives 2 and "x" gives 0.
		int tab = 0;
		try {
			if (!TextUtils.isEmpty(defaultTab)) {
				tab = Integer.valueOf(defaultTab);
			}
		} catch (Exception e) {
			tab = 0;
		}
		
		PayLog.debug("QiHooPayHelper", "startCustomerService --> tab = ", Integer.valueOf(tab));
		
		Bundle extras = new Bundle();
		extras.putInt(PayFlow.INTENT_FIELD_FUNCTION_CODE, 2057);
		extras.putInt(PayFlow.INTENT_FIELD_RET_CUSTOMER_SERVICE_DEFAULT_TAB, tab);
		extras.putBoolean(PayFlow.INTENT_FIELD_IS_IN_SDK_CALL, true);
		// Cloning leaves the caller's Intent unchanged; putExtras overrides keys of the same name
		// only on the copy.
		Intent serviceIntent = (Intent) intent.clone();
		serviceIntent.putExtras(extras);
		// Request code 107 lets the launching activity tell this result apart in onActivityResult.
		activity.startActivityForResult(serviceIntent, 107);
	}

	public static void startCheckedMenu(Activity activity, Intent intent, String menuIndex) {
		Bundle extras = new Bundle();
		extras.putInt(PayFlow.INTENT_FIELD_FUNCTION_CODE, 1028);
		extras.putString(PayFlow.INTENT_FIELD_RET_CHECKED_MENU_INDEX, menuIndex);
		extras.putBoolean(PayFlow.INTENT_FIELD_IS_IN_SDK_CALL, true);

		Intent menuIntent = (Intent) intent.clone();
		menuIntent.putExtras(extras);
		// Started without a result, unlike the customer service and pay page launches.
		activity.startActivity(menuIntent);
	}
	
	public static void startPayPage(Activity activity, Intent intent) {
		Bundle extras = new Bundle();
		extras.putInt(PayFlow.INTENT_FIELD_FUNCTION_CODE, 1032);
		extras.putBoolean(PayFlow.INTENT_FIELD_IS_IN_SDK_CALL, true);
		Intent payIntent = (Intent) intent.clone();
		payIntent.putExtras(extras);
		PayLog.debug("QiHooPayHelper", "payamount:" + payIntent.getStringExtra(PayFlow.INTENT_FIELD_PAY_AMOUNT));
		// Request code 108 identifies the pay page's result in onActivityResult.
		activity.startActivityForResult(payIntent, 108);
	}

	public static boolean isPackageInstalled(final Context context, final String pkgname) {
		final PackageManager pm = context.getPackageManager();
		boolean ret = false;
		// getPackageInfo throws when the package is absent, and any Throwable leaves ret false.
		try {
			final PackageInfo info = pm.getPackageInfo(pkgname, 0);
			ret = (info != null);
		} catch (Throwable ex) {
		}
		return ret;
	}

	
	/**
	 * Makes the same endpoint choice as buildPayUrl, without the free-way override, the device
	 * identifiers or the query.
	 */
	public static String getBaseUrl(Context context, Intent intent, boolean validate) {
		String partUrl = "";
		if (validate || "1".equals(intent.getStringExtra(PayFlow.INTENT_FIELD_ORDER_SOURCE))) 
			partUrl = "https://" + PayFlow.BASE_URL + "/recharge/create_order.json?";
		else 
			partUrl = "https://" + PayFlow.BASE_URL + "/internal/mobile_pay.json" + "?m2=" + NetworkUtils.getM2(context) + "&";
		
		return partUrl;
	}


	public static boolean hasIntentField(Intent intent, String field) {
		boolean available = false;
		// A null Intent, a null field name or an Intent without extras all give false. Only the
		// key's presence is tested, so a key mapped to null or an empty string counts as present;
		// hasQihooUserId checks the value separately.
		if (intent != null && field != null && intent.getExtras() != null) {
			available = intent.getExtras().keySet().contains(field);
			if (available)
				PayLog.info("QiHooPayHelper", "Intent 中包含字段： " + field);
			else 
				PayLog.info("QiHooPayHelper", "Intent 中不包含字段： " + field);
		}
		
		return available;
	}

	
}
