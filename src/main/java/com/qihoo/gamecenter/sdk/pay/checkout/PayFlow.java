/*
 * Holds the shared vocabulary and entry steps of pay checkout: the Intent extra keys that carry
 * order data between screens, the query parameter names and fixed values that PayHelper signs into
 * the pay URL, and a few static helpers. queryCouponsAndPay asks the server for the logged-in
 * user's coupons. It then either writes the first coupon into the Intent and opens the pay page
 * through PayHelper.startPayPage, or hands the empty list back to the caller's CouponCallback.
 * showExitPayDialog builds a modal PayDialog that reports a result string to the CallbackActivity
 * and finishes it. The amount and user-id checks gate values before they reach the URL builder.
 */
package com.qihoo.gamecenter.sdk.pay.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.common.stat.StatHelper;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.pay.Coupon;
import com.qihoo.gamecenter.sdk.pay.PayManager;
import com.qihoo.gamecenter.sdk.pay.component.CouponManager;
import com.qihoo.gamecenter.sdk.pay.component.PayDialog;
import com.qihoo.gamecenter.sdk.pay.task.CouponQueryTask;
import com.qihoo.gamecenter.sdk.pay.view.APayContainer;

import java.util.ArrayList;

public class PayFlow {
	/**
	 * Intent extra keys for the order fields. The caller writes them and
	 * PayHelper.buildQueryParams reads them, mapping each onto a TEMPLATE_ parameter name. The
	 * extra key and the query name can differ, so app_ext_1 is sent as app_ext1.
	 */
	public static final String INTENT_FIELD_QIHOO_USER_ID = "qihoo_user_id";
	public static final String INTENT_FIELD_ACCESS_TOKEN = "access_token";
	public static final String INTENT_FIELD_AMOUNT = "amount";
	/**
	 * The query's amount parameter is filled from pay_amount, not amount; queryCouponsAndPay
	 * copies amount into pay_amount before it opens the pay page.
	 */
	public static final String INTENT_FIELD_PAY_AMOUNT = "pay_amount";
	public static final String INTENT_FIELD_APP_ORDER_ID = "app_order_id";
	public static final String INTENT_FIELD_MEMO = "app_ext_1";
	public static final String INTENT_FIELD_EXT = "app_ext_2";
	public static final String INTENT_FIELD_APP_USER_ID = "app_user_id";
	public static final String INTENT_FIELD_APP_USER_NAME = "app_user_name";
	public static final String INTENT_FIELD_BANK_CODE = "bank_code";
	public static final String INTENT_FIELD_PRODUCT_ID = "product_id";
	public static final String INTENT_FIELD_PRODUCT_NAME = "product_name";
	public static final String INTENT_FIELD_NOTIFY_URI = "notify_uri";
	public static final String INTENT_FIELD_FUNCTION_CODE = "function_code";

	/**
	 * The start methods in PayHelper set these keys on the cloned Intent for the screen they open.
	 */
	public static final String INTENT_FIELD_RET_CUSTOMER_SERVICE_DEFAULT_TAB = "custom_service_default_tab";
	public static final String INTENT_FIELD_RET_CHECKED_MENU_INDEX = "checked_menu";
	public static final String INTENT_FIELD_IS_IN_SDK_CALL = "is_in_sdk_call";
	public static final String INTENT_FIELD_COUPON_ID = "coupon_id";
	public static final String INTENT_FIELD_COUPON_AMOUNT = "coupon_amount";
	public static final String INTENT_FIELD_ORDER_TOKEN = "order_token";
	public static final String INTENT_FIELD_TOKEN_ID = "token_id";
	public static final String INTENT_FIELD_ORDER_SOURCE = "order_source";
	public static final String INTENT_FIELD_REALORDER_SOURCE = "order_source_real";
	public static final String INTENT_FIELD_QIHOO_AMOUNT = "qihoo_amount";
	public static final String INTENT_FIELD_PAY_TOKEN = "pay_token";
	public static final String INTENT_FIELD_USE_QIHOOBI = "use_qihoobi";
	public static final String INTENT_FIELD_COUPON_LIMIT = "coupon_limit";
	/**
	 * queryCouponsAndPay sets this to the function_code the Intent held before startPayPage
	 * replaced that code on its copy.
	 */
	public static final String INTENT_FIELD_PAY_TYPE_FLAG = "pay_type_flag";

	public static final String INTENT_FIELD_EXT_1 = "qone_ext1";
	public static final String INTENT_FIELD_EXT_2 = "qone_ext2";
	public static final String INTENT_FIELD_EXT_3 = "qone_ext3";
	
	public static final String BASE_URL = "pay.example";

	/**
	 * Query parameter names for the signed pay request, as filled in by
	 * PayHelper.buildQueryParams.
	 */
	public static final String TEMPLATE_PLATFORM_SRC = "src";
	public static final String TEMPLATE_ACCESS_TOKEN = "access_token";
	public static final String TEMPLATE_AMOUNT = "amount";
	public static final String TEMPLATE_APP_EXT_1 = "app_ext1";
	public static final String TEMPLATE_APP_EXT_2 = "app_ext2";
	public static final String TEMPLATE_QONE_EXT_1 = "qone_ext1";
	public static final String TEMPLATE_QONE_EXT_2 = "qone_ext2";
	public static final String TEMPLATE_QONE_EXT_3 = "qone_ext3";
	public static final String TEMPLATE_APP_KEY = "app_key";
	public static final String TEMPLATE_APP_ORDER_ID = "app_order_id";
	public static final String TEMPLATE_APP_UID = "app_uid";
	public static final String TEMPLATE_APP_UNAME = "app_uname";
	public static final String TEMPLATE_BANK_CODE = "bank_code";
	public static final String TEMPLATE_PAY_MODE = "pay_mode";
	public static final String TEMPLATE_PRODUCT_ID = "product_id";
	public static final String TEMPLATE_PRODUCT_NAME = "product_name";
	public static final String TEMPLATE_USER_ID = "user_id";
	public static final String TEMPLATE_SIGN_ATTR = "sign_attr";
	public static final String TEMPLATE_RET_ORDERID = "ret_orderid";
	public static final String TEMPLATE_NOTIFY_URI = "notify_uri";
	public static final String TEMPLATE_ORDER_SOURCE = "order_source";
	public static final String TEMPLATE_RETURN_URI = "return_uri";
	public static final String TEMPLATE_IPAY_NEW_VERSION = "ipay_new_version";
	public static final String TEMPLATE_COUPONCODE = "coupon_code";
	public static final String TEMPLATE_COUPON_AMOUNT = "coupon_amount";
	public static final String TEMPLATE_QCOIN_AMOUNT = "qcoin_amount";
	public static final String TEMPLATE_YAPHONEPWD_TOKEN = "yaphonepwd_token";
	public static final String TEMPLATE_IS_QIKU = "is_qiku";
	public static final String TEMPLATE_CHANNEL = "channel";
	public static final String TEMPLATE_ST = "st";
	public static final String TEMPLATE_PLATFORM_ID = "platform_id";
	public static final String TEMPLATE_SIGN_TYPE = "sign_type";
	public static final String TEMPLATE_DEVICE_INFO = "device_info";
	public static final String TEMPLATE_ORDER_TOKEN = "order_token";
	public static final String TEMPLATE_TOKEN_ID = "token_id";
	public static final String TEMPLATE_QUICK_INFO = "quick_info";
	public static final String TEMPLATE_RISK_CONTROL = "risk_control";
	/**
	 * Fixed values sent with the names above. buildQueryParams puts them unchanged into every
	 * request, except the is_qiku pair, which is chosen by login type.
	 */
	public static final String TEMPLATE_SIGN_ATTR_VALUE = "1";
	public static final String TEMPLATE_RET_ORDERID_VALUE = "1";
	public static final String TEMPLATE_IPAY_NEW_VERSION_VALUE = "Y";
	public static final String TEMPLATE_PAY_MODE_VALUE = "21";
	public static final String TEMPLATE_PLATFORM_ID_VALUE = "2";
	public static final String TEMPLATE_SIGN_TYPE_VALUE = "md5";
	public static final String TEMPLATE_IS_QIKU_VALUE_YES = "1";
	public static final String TEMPLATE_IS_QIKU_VALUE_NO = "0";
	public static final String TEMPLATE_CRYPT_TYPE = "crypt_type";
	public static final String TEMPLATE_CRYPT_TYPE_VALUE = "rsa";

	/**
	 * setPersistFlag and setPrefFlag, and their two readers, all go through FlagStore with the key
	 * exactly as given, so a flag written through one pair can be read through the other.
	 */
	public static final void setPersistFlag(Context a_context, String a_key, boolean b) {
		FlagStore.putBoolean(a_context, a_key, b);
	}

	/**
	 * A key that was never set reads as false.
	 */
	public static final boolean isPersistFlagSet(Context a_context, String a_key) {
		return FlagStore.getBoolean(a_context, a_key, false);
	}

	public static final void setPrefFlag(Context a_context, String a_key, boolean b) {
		FlagStore.putBoolean(a_context, a_key, b);
	}

	public static final boolean isPrefFlagSet(Context a_context, String a_key) {
		return FlagStore.getBoolean(a_context, a_key, false);
	}
	
	/**
	 * Accepts only non-negative whole multiples of 100. 0 and 1000 pass, 150 fails because 150 %
	 * 100 is 50, and -100 fails on its sign.
	 */
	public static boolean isInvalidAmount(long amt) {
		return amt < 0 || (amt % 100) != 0;
	}

	/*
	 * 判断当前的intent中是否已经包含了非空的“qihoo_user_id”字段。
	 */
	public static final boolean hasQihooUserId(Intent intent) {
		// Both tests are needed, because the key may be present yet hold null or an empty string,
		// and that still counts as no user id.
		boolean exist = PayHelper.hasIntentField(intent, PayFlow.INTENT_FIELD_QIHOO_USER_ID);
		String qid = intent.getStringExtra(PayFlow.INTENT_FIELD_QIHOO_USER_ID);
		Logger.log("jw", "qid:" + qid + "," + exist);
		if (!exist)
			return false;
		if (TextUtils.isEmpty(qid))
			return false; 
		return true;
	}
	
	/**
	 * Returns false whatever the Intent holds.
	 */
	public static final boolean isFreeWayPay(Intent intent) {
		return false;
	}

	/**
	 * Checks one fixed package name through PayHelper.isPackageInstalled, so a lookup that throws
	 * also gives false.
	 */
	public static final boolean isAlipayInstalled(Context context) {
		String alipay = "com.eg.android.AlipayGphone";
		return PayHelper.isPackageInstalled(context, alipay);
	}
	
	/**
	 * Shows a modal dialog that cannot be cancelled. With cancel true it asks the user to confirm
	 * leaving: the primary button reports result to the CallbackActivity and finishes it, and the
	 * secondary button only dismisses the dialog. With cancel false it shows a session-expired
	 * notice whose single button finishes the activity, reporting result only when exitOnConfirm
	 * is true. The activity must be a CallbackActivity, or the casts throw ClassCastException.
	 */
	public static final void showExitPayDialog(final Activity activity,
			boolean cancel, final int result,
			final boolean exitOnConfirm) {
		String excInfo = "";
		String buttonLabel = "";
		if (cancel) {
			excInfo = "您确定退出支付吗？";
			buttonLabel = "退出";
		} else {
			excInfo = "登录已失效,请重新登录";
			buttonLabel = "确定";
		}

		final PayDialog dialog = new PayDialog(activity);
		dialog.setStyle(0);

		if (cancel) {
			int[] ids = {-1073741768,-1073741767};
			dialog.setPrimaryButton(buttonLabel,
					new View.OnClickListener() {
						public void onClick(View v) {

							((CallbackActivity) activity).execCallback(PayHelper.getPayResultMessage(result));
							activity.finish();
							
						}
					}, ids);

			int[] ids2 = {-1073741766,-1073741765};
			dialog.setSecondaryButton("继续支付",
					new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					}, ids2);
		} else {
			int[] ids3 = {-1073741717,-1073741715};
			dialog.setSecondaryButton(buttonLabel,
					new View.OnClickListener() {
						public void onClick(View v) {
							CallbackActivity ca = (CallbackActivity) activity;
							if (exitOnConfirm) {
								ca.execCallback(PayHelper.getPayResultMessage(result));
							}
							activity.finish();
						}
					}, ids3);
			
		}

		// The back key and taps outside are disabled, so the user can leave only through a button.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		View v = dialog.createMessageView(excInfo, Gravity.CENTER);
		// The width is fixed at 300 dp converted to pixels for the screen density; the height
		// wraps the message.
		int width = NetworkUtils.dpToPx(activity, 300f);
		dialog.setContent(v, width, FrameLayout.LayoutParams.WRAP_CONTENT);
		int[] colors = {-1073741743,};
		dialog.setColors(colors);
		dialog.setCloseVisible(false);
		dialog.show();
		// If the dialog could not be shown, the user has no button to press. The result is
		// therefore reported and the activity finished here, and PayManager's state is cleared.
		if (dialog.isShowFailed()) {
			((CallbackActivity) activity).execCallback(PayHelper.getPayResultMessage(result));
			if (activity != null && !activity.isFinishing())
				activity.finish();
			
			PayManager.INSTANCE.clear();
		}
	}

	/**
	 * Starts an asynchronous coupon query for the logged-in user; the outcome arrives in onResult
	 * on the HttpAsyncTask callback.
	 */
	public static void queryCouponsAndPay(final Activity activity,final Intent intent, final APayContainer.CouponCallback callback) {
		HttpAsyncTask.HttpCallback<CouponQueryTask.CouponQueryResponse> couponQueryCallback = new HttpAsyncTask.HttpCallback<CouponQueryTask.CouponQueryResponse>() {
			@Override
			public void onResult(int code, String msg, CouponQueryTask.CouponQueryResponse response) {
				ArrayList<Coupon> list = new ArrayList<Coupon>();
				// A null response is treated as no coupons and leaves the list empty.
				if (response != null) {
					list = response.getCoupons();
				}
				int size = list.size();
				// Only the first coupon is applied and any others are ignored. With no coupons,
				// the caller's callback receives the empty list and decides what to show.
				if (size >= 1) {
					// CouponManager's state is reset before the new coupon is written into the
					// Intent.
					CouponManager.INSTANCE.reset();
					String couponcode = list.get(0).getCouponId();
					String couponAmount = list.get(0).getAmount();
					String couponLimit = list.get(0).getLimit();
					intent.putExtra(PayFlow.INTENT_FIELD_COUPON_ID, couponcode);
					intent.putExtra(PayFlow.INTENT_FIELD_COUPON_AMOUNT, couponAmount);
					intent.putExtra(PayFlow.INTENT_FIELD_COUPON_LIMIT, couponLimit);
					String amtStr = intent.getStringExtra(PayFlow.INTENT_FIELD_AMOUNT);
					// A missing or empty amount becomes an empty pay_amount, which
					// buildQueryParams then sends as the amount.
					if (!TextUtils.isEmpty(amtStr)) {
						intent.putExtra(PayFlow.INTENT_FIELD_PAY_AMOUNT, amtStr);
					} else{
						intent.putExtra(PayFlow.INTENT_FIELD_PAY_AMOUNT, "");
					}
					// The code is saved here because startPayPage overwrites function_code with
					// its own value on the copy it launches.
					intent.putExtra(PayFlow.INTENT_FIELD_PAY_TYPE_FLAG,
							intent.getIntExtra(PayFlow.INTENT_FIELD_FUNCTION_CODE, 0));
					// This same Intent instance was changed above, so the caller also sees the
					// coupon extras; startPayPage launches a clone of it.
					PayHelper.startPayPage(activity, intent);
					StatHelper.onEvent(activity,"360sdk_pay_show_coupon");
				} else {
					callback.onCouponsLoaded(list);
				}

			}

		};
		// The query uses the current session's user id and access token from CookieManager2, not
		// the values held in the Intent.
		new CouponQueryTask(activity, couponQueryCallback).execute(new String[] { CookieManager2.getQihooUserId(),
				CookieManager2.getAccessToken(), "1", "1", "0" });
	}
}
