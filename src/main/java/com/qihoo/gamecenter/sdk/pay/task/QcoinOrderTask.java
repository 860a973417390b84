/*
 * Starts a Qcoin recharge order through QcoinUtil and waits for its outcome on a broadcast. The
 * broadcast's action is the app package name plus a caller tag. submitOrder reads cookies and
 * intent extras, registers the receiver, then starts the order process. The receiver turns the
 * result extras into a ResultListener code and unregisters itself. Call setListener before
 * submitOrder, since a null listener means the result is dropped.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.SDKVersion;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.pay.checkout.ResultListener;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;
import com.qihoopp.qcoinpay.QcoinUtil;

public class QcoinOrderTask {

	private Activity activity;
	private String tCookie;
	private String qCookie;
	private Intent intent;
	private PayResultReceiver receiver;
	private ResultListener<String> listener;

	public QcoinOrderTask(Context context,Intent intent){
		// The context must be an Activity; any other Context throws ClassCastException here.
		this.activity = (Activity) context;
		this.intent = intent;
		QcoinUtil.setResFullPath("360sdk_res/res_" + SDKVersion.SDK_NEW_VERSION_CODE + "_7.dat");
	}

	public void submitOrder() {

		String[] qtCookies = CookieManager2.getCookies();
		// With no cookies, the order is abandoned with a toast and the listener is never called.
		if (qtCookies == null) {
			PayLog.log("GetRechargeQcoinOrderTask", "qtCookies is null");
			ToastUtil.show(activity, "信息获取失败");
			return;
		}

		if (!TextUtils.isEmpty(qtCookies[0])) {
			qCookie = qtCookies[0].substring(2);
		}

		if (!TextUtils.isEmpty(qtCookies[1])) {
			tCookie = qtCookies[1].substring(2);
		}

		String qid = intent.getStringExtra("qihoo_user_id");
		String money = intent.getStringExtra("amount");
		String appExt = intent.getStringExtra("app_ext_2");

		// The same tag is passed to createOrderProcess and appended to the package name for the
		// receiver's action filter. Registration happens before the order process starts.
		String caller = "mg_is_caller";
		registerReceiver(caller);
		QcoinUtil.createOrderProcess(activity,
				formatAmount(money),
				appExt,
				"",
				"",
				qid,
				qCookie,
				tCookie,
				caller,
				"正在提交支付信息，请不要退出...");
	}

	/**
	 * For example, if parseAmount yields 1050, Math.round keeps 1050 and dividing by 100.0 gives
	 * "10.5"; 1000 gives "10.0".
	 */
	private String formatAmount(String amount) {
		final double imoney = NetworkUtils.parseAmount(amount);
		String money = String.valueOf(Math.round(imoney) / 100.0d);
		return money;
	}

	public void setListener(ResultListener<String> listener) {
		this.listener = listener;
	}
	
	private class PayResultReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			String mPCErrorCode = bundle.getString("pc_error_code");
			String mUCErrorCode = bundle.getString("uc_error_code");
			String mErrorMsg = bundle.getString("error_msg");
	
			PayLog.logError("GetRechargeQcoinOrderTask", "SetResultReceiver mPCErrorCode " + mPCErrorCode);
			PayLog.logError("GetRechargeQcoinOrderTask", "SetResultReceiver mUCErrorCode " + mUCErrorCode);
			PayLog.logError("GetRechargeQcoinOrderTask", "SetResultReceiver mErrorMsg " + mErrorMsg);
			
			// pc_error_code "1008" skips the listener and relaunches ContainerActivity with
			// action_code 4009911, a value AlipaySigner groups under QT_INVALID.
			if ("1008".equals(mPCErrorCode)) {
				Intent ntnt = new Intent();
				ntnt.putExtra("action_code", 4009911);
				ntnt.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ntnt.setClassName(activity, "com.qihoo.gamecenter.sdk.activity.ContainerActivity");
				activity.startActivity(ntnt);
				unregisterReceiver();
				return;
			}

			// getInt returns 0 when the extra is absent, so a missing state is reported as
			// success.
			int createorderState = bundle.getInt("create_order_state");
			String qcoinTradeId1 = bundle.getString("qcoin_trade_id");

			PayLog.log("GetRechargeQcoinOrderTask", "createorderState:" + createorderState);
			// State 1100 maps to 65313 and every other non-zero state to 65314. The trade id is
			// passed along in both cases.
			if (0 != createorderState) {
				int keyCode;
				if (1100 == createorderState) {
					keyCode = 65313;
				} else {
					keyCode = 65314;
				}
				PayLog.log("GetRechargeQcoinOrderTask", "tradeID:"
						+ qcoinTradeId1);
				PayLog.log("GetRechargeQcoinOrderTask", "keyCode:" + keyCode);
				
				if (listener != null) { // 充值失败回调
					listener.onResult(keyCode, null, qcoinTradeId1);
				}
			} else if (listener != null) { // 充值成功回调
				listener.onResult(0, null, qcoinTradeId1);
			}
			// Unregistering after every result makes the receiver one-shot per submitOrder.
			unregisterReceiver();
		}
	}

	/**
	 * The null check prevents double registration. A failed registration resets receiver to null
	 * so a later call can try again. On Android 13 and later, the receiver is registered as not
	 * exported.
	 */
	private void registerReceiver(String caller) {
		if (receiver == null) {
			try {
				IntentFilter filter = new IntentFilter(activity.getPackageName() + caller);
				receiver = new PayResultReceiver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					activity.registerReceiver(receiver, filter);
				}
			} catch (Exception e) {
				e.printStackTrace();
				receiver = null;
			}
		}
	}

	/**
	 * receiver is cleared only when unregistering succeeds; on an exception it keeps its value.
	 */
	private void unregisterReceiver() {
		if (receiver != null) {
			try {
				activity.unregisterReceiver(receiver);
				receiver = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
