/*
 * Runs a payment screen inside a host activity. run checks the launching intent (callback id,
 * network, access token, login, user id), cleans the app user name, and installs a
 * PayActivityControl by reflection so the host's lifecycle calls reach it. On create, that control
 * shows a PayView, shows a PayCenter directly for free-way pay, or starts a chain in which each
 * step starts the next from its async callback: checkLoginBeforePay, prepareAndPay,
 * queryCouponAndBalance, queryAlipaySignStatus, showNotice, proceedPay, loadActivityConfig,
 * showPayCenter. The outer fields are shared by all steps, and the intent carries the extras each
 * step writes into the PayCenter that is built from it.
 */
package com.qihoo.gamecenter.sdk.pay.modules;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;
import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.common.res.ResourceHelper;
import com.qihoo.gamecenter.sdk.common.stat.StatHelper;
import com.qihoo.gamecenter.sdk.common.task.HttpCallback;
import com.qihoo.gamecenter.sdk.common.task.ResultListener2;
import com.qihoo.gamecenter.sdk.login.plugin.qiku.QikuTokenCallback;
import com.qihoo.gamecenter.sdk.login.plugin.qiku.QikuTokenManager;
import com.qihoo.gamecenter.sdk.login.plugin.realname.TokenLogUtil;
import com.qihoo.gamecenter.sdk.pay.Coupon;
import com.qihoo.gamecenter.sdk.pay.PayManager;
import com.qihoo.gamecenter.sdk.pay.PayType;
import com.qihoo.gamecenter.sdk.pay.checkout.EditDoneListener;
import com.qihoo.gamecenter.sdk.pay.checkout.PayFlow;
import com.qihoo.gamecenter.sdk.pay.checkout.PayHelper;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;
import com.qihoo.gamecenter.sdk.pay.checkout.PayTypeStore;
import com.qihoo.gamecenter.sdk.pay.checkout.StatParams;
import com.qihoo.gamecenter.sdk.pay.component.CouponManager;
import com.qihoo.gamecenter.sdk.pay.component.PayAmountSelectorGrid;
import com.qihoo.gamecenter.sdk.pay.component.PayDialog;
import com.qihoo.gamecenter.sdk.pay.credit.CreditConfig;
import com.qihoo.gamecenter.sdk.pay.credit.SwitchConfig;
import com.qihoo.gamecenter.sdk.pay.res.ThemeHelper;
import com.qihoo.gamecenter.sdk.pay.task.BalanceQueryTask;
import com.qihoo.gamecenter.sdk.pay.task.ChannelRefreshTask;
import com.qihoo.gamecenter.sdk.pay.task.ConfigTask;
import com.qihoo.gamecenter.sdk.pay.task.CouponQueryTask;
import com.qihoo.gamecenter.sdk.pay.task.NoticeTask;
import com.qihoo.gamecenter.sdk.pay.task.PwdSwitchTask;
import com.qihoo.gamecenter.sdk.pay.task.SignStatusTask;
import com.qihoo.gamecenter.sdk.pay.task.UserQueryTask;
import com.qihoo.gamecenter.sdk.pay.view.APayContainer;
import com.qihoo.gamecenter.sdk.pay.view.PayCenter;
import com.qihoo.gamecenter.sdk.pay.view.PayView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry listener for the pay screen; run is called first, and every later lifecycle callback
 * arrives through the inner PayActivityControl that run installs.
 */
public class Pay implements ActivityEntry.ActivityEntryListener {
    private Activity activity;
    private Intent intent;
    /**
     * Read from the "function_code" extra (default 0); it picks the branch in onCreateControl and
     * the checks in checkPayAvailable.
     */
    private int functionCode;
    /**
     * Non-null only while the config request is in flight; its callback sets it back to null.
     */
    private ConfigTask configTask;
    /**
     * Written by choosePayType and read by isPayTypeSelected and isAmountWithinLimit, so
     * choosePayType must run before either of them.
     */
    private PayType selectedPayType;
    /**
     * Created once by showPayCenter and then reused; the lifecycle handlers treat a null
     * getParent() as not on screen.
     */
    private PayCenter payCenter;
    private PayView payView;
    private FrameLayout rootLayout;
    private PayAmountSelectorGrid amountGrid = null;
    /**
     * The selector dialog, its grid, its pay button and its layout are each built on the first
     * showAmountSelector call and reused afterwards.
     */
    private PayDialog amountDialog = null;
    private Button payButton = null;
    /**
     * Holds the running balance query so that a later coupon result can cancel it before it starts
     * a new one.
     */
    private AsyncTask couponTask;
    /**
     * Raw list filled by the coupon query; it goes into the PayCenter constructor only on first
     * creation, and proceedPay reads its first element.
     */
    private ArrayList couponList;
    private LinearLayout amountLayout;
    /**
     * 360 coin balance; -999999999 means no balance is known. Each balance result resets it, and
     * on success it is multiplied by 100 (12 becomes 1200) before being written as the
     * "qihoo_amount" extra.
     */
    private long amount = -999999999;

    @Override
    public void run(ActivityControl control, Intent i) {

        // A missing extra gives 0. Any id the dispatcher rejects finishes the host at once, before
        // any field is set.
        long id = i.getLongExtra("callback_id", 0);
        if (!DispatcherCallbackManager.isValidCallback(id)) {
            ((Activity) control).finish();
            return;
        }

        activity = (Activity) control;
        intent = i;
        functionCode = intent.getIntExtra("function_code", 0);

         // Each failed check shows a toast and finishes the activity before the control is
         // installed, so none of the lifecycle hooks below ever run for that launch.
         if (!NetworkUtils.isNetworkAvailable(activity)) {
           ToastUtil.show(activity,"网络环境不通");
            activity.finish();
            return;

         }

        String access_token = i.getStringExtra("access_token");
        if (TextUtils.isEmpty(access_token)) {
            ToastUtil.show(activity, "支付参数ACCESS_TOKEN为空，无法调用支付", Toast.LENGTH_LONG, Gravity.BOTTOM);
            PayLog.info("Pay", "支付参数ACCESS_TOKEN为空，无法调用支付");
            activity.finish();
            return;
        }
        if (!CookieManager2.isLoggedIn()) {
            ToastUtil.show(activity, "请登录后，再支付", Toast.LENGTH_LONG, Gravity.BOTTOM);
            PayLog.info("Pay", "用户未登录，QT为空，无法调用支付");
            activity.finish();
            return;
        }

        String qihooUserId = i.getStringExtra("qihoo_user_id");
        if (TextUtils.isEmpty(qihooUserId)) {
            ToastUtil.show(activity, "支付参数QIHOO_USER_ID为空，无法调用支付", Toast.LENGTH_LONG, Gravity.BOTTOM);
            PayLog.info("Pay", "支付参数QIHOO_USER_ID为空，无法调用支付");
            activity.finish();
            return;
        }
        // The id from the extra is saved only when the session has none; an id already in the
        // session is kept even if the extra differs.
        if (TextUtils.isEmpty(CookieManager2.getQihooUserId())) {
            CookieManager2.saveQid(activity, qihooUserId);
        }
        String userName = i.getStringExtra("app_user_name");
        TokenLogUtil.log("jw", "appname:" + userName);
        // Example: "Tom_1!" becomes "Tom_1". A null name makes stripSymbols return "", so
        // "undefine_name" is used. The cleaned name is written back into the intent, so later
        // readers see it.
        String appName = stripSymbols(userName);
        if (TextUtils.isEmpty(appName)) {
            appName = "undefine_name";
        }
        TokenLogUtil.log("jw", "appname1:" + appName);
        i.putExtra("app_user_name", appName);


        try {
            // getMethod finds only a public setActivityControl(ActivityControl) on the control's
            // runtime class. If it is absent or the call fails, the error is only logged and no
            // PayActivityControl receives lifecycle calls.
            control.getClass().getMethod("setActivityControl", new Class[]{ActivityControl.class}).invoke(control, new Object[]{new PayActivityControl(control)});
        } catch (SecurityException e) {
            PayLog.error("Pay",e.toString());
        } catch (NoSuchMethodException e) {
            PayLog.error("Pay",e.toString());
        } catch (IllegalArgumentException e) {
            PayLog.error("Pay",e.toString());
        } catch (IllegalAccessException e) {
            PayLog.error("Pay",e.toString());
        } catch (InvocationTargetException e) {
            PayLog.error("Pay",e.toString());
        }
    }
    /**
     * Removes every ASCII and full-width punctuation character listed in the class, then trims.
     * The pattern runs over the untrimmed input, and the final trim removes outer spaces. Spaces
     * inside the text, underscores and hyphens are kept. Any exception, including a null input,
     * yields "".
     */
    public static String stripSymbols(String in) {
        String out = "";
        try {
            out = in.trim();

            String symbols = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
            Pattern pattern = Pattern.compile(symbols);
            Matcher matcher = pattern.matcher(in);
            out = matcher.replaceAll("");
            out = out.trim();
        } catch (Exception ex) {
            out = "";
        }
        return out;

    }

    /**
     * Wraps the host's original control; each override calls super and then forwards the event to
     * whichever of payCenter and payView exists.
     */
    private class PayActivityControl extends BaseActivityControl {

        /**
         * Lets onWindowFocusChangedControl act only on the first focus change.
         */
        private boolean windowFocusHandled = false;

        public PayActivityControl(ActivityControl control) {
            super(control);
        }

        @Override
        public void onCreateControl(Bundle savedInstanceState) {
            super.onCreateControl(savedInstanceState);

            // StatParams is reset before the first stat event of this screen.
            StatParams.init();

            StatHelper.onEvent(activity, "360sdk_pay_amount", StatHelper.createParam("amount", String.valueOf(NetworkUtils.parseAmount(intent.getStringExtra("amount")))));

            // A fresh FrameLayout becomes the content view; every later screen is shown by
            // replacing its children.
            rootLayout = new FrameLayout(activity);
            activity.setContentView(rootLayout);
            // The PayView path skips all amount and pay-type checks.
            if (functionCode == 1032) {
                payView = new PayView(activity, intent);
                rootLayout.addView(payView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return;
            }

            long amount = NetworkUtils.parseAmount(intent.getStringExtra("amount"));
            // For free-way pay, checkPayAvailable saves the default types and returns true, so
            // only the amount decides: a positive amount opens PayCenter directly, and anything
            // else finishes.
            if (PayFlow.isFreeWayPay(intent)) {
                if (!checkPayAvailable(functionCode)) {
                    return;
                }
                if (amount > 0) {
                    showPayCenter(false, amount);
                } else {
                    ToastUtil.show(activity, "消费金额数值不合法", Toast.LENGTH_LONG, Gravity.BOTTOM);
                    PayLog.info("Pay","消费金额只支持整元");
                    activity.finish();
                }
                return;
            }

             // Codes 1036 and 1035 check the amount here and again in checkAmountAndPay. Any code
             // not handled above leaves the empty root layout on screen.
             if (functionCode == 1025 || functionCode == 2091) {
                 checkAmountAndPay(amount);
             }
              if (functionCode == 1036 || functionCode == 1035) {
                if (amount <= 0) {
                     ToastUtil.show(activity, "消费金额数值不合法", Toast.LENGTH_LONG, Gravity.BOTTOM);
                    PayLog.info("Pay", "消费金额只支持整元");
                    activity.finish();
                    return;
                }
                 checkAmountAndPay(amount);
             }
        }

         /**
          * Rejects a non-positive parsed amount; otherwise it starts the login and pay-preparation
          * chain of the outer class.
          */
         private void checkAmountAndPay(long amount) {
        if (amount <= 0) {
            ToastUtil.show(activity, "消费金额数值不合法", Toast.LENGTH_LONG, Gravity.BOTTOM);
            PayLog.info("Pay", "消费金额数值不合法");
            activity.finish();
            return;
        }
           Pay.this.checkLoginBeforePay();
        }

    @Override
    public void onActivityResultControl(int requestCode, int resultCode, Intent data) {
        super.onActivityResultControl(requestCode, resultCode, data);
        PayLog.info("Pay", "onActivityResult --> requestCode = ", requestCode, ", resultCode = ", resultCode);

        // A PayCenter that was created but is not attached does not receive the result; payView
        // gets it instead if one exists.
        if (payCenter != null && payCenter.getParent() != null) {
            payCenter.handleActivityResult(requestCode, resultCode, data);
        } else if (payView != null) {
            payView.handleActivityResult(requestCode, resultCode, data);
        }
    }

        @Override
        public void onPauseControl() {
            super.onPauseControl();
            // Pause is forwarded only when the "screen_orientation" extra is true, and that extra
            // defaults to true.
            if (intent.getBooleanExtra("screen_orientation", true)) {
                if (payCenter != null && payCenter.getParent() != null) {
                    payCenter.onPause();
                }
                if (payView != null) {
                    payView.onPause();
                }
            }
        }

        @Override
        public void onDestroyControl() {
            super.onDestroyControl();
        }

        @Override
        public void onBackPressedControl() {
            // The default back handling runs only when PayCenter is attached and allows it;
            // otherwise back is swallowed. payView always gets its own onBackPressed.
            if (payCenter != null && payCenter.getParent() != null && payCenter.isBackAllowed()) {
                super.onBackPressedControl();
            }
            if (payView != null) {
                payView.onBackPressed();
            }
        }


    @Override
    public void onResumeControl() {
        super.onResumeControl();
        if (payCenter != null && payCenter.getParent() != null) {
            payCenter.onResume();
        }
        if (payView != null) {
            payView.onResume();
        }
        // When the active container was left in the signing state, the progress overlay is
        // dismissed, signing resumes, and the flag is cleared: setSigning(!true) passes false.
        if (payCenter != null) {

            APayContainer container = payCenter.getActiveContainer();
            if (container != null) {

                boolean isSigning = container.isSigning();
                if(isSigning){
                    if(CouponManager.INSTANCE.isShowing()){
                        CouponManager.INSTANCE.dismiss();
                    }
                    container.resumeSign();
                    container.setSigning(!isSigning);
                }
            }
        }
    }

    @Override
    public void onWindowFocusChangedControl(boolean hasFocus) {
        super.onWindowFocusChangedControl(hasFocus);

        // Only the first focus change resumes payView; later changes are ignored.
        if (windowFocusHandled) return;

        if (payView != null) {
            payView.onResume();
        }

        windowFocusHandled = true;
    }

        @Override
        public void onNewIntentControl(Intent i) {
            super.onNewIntentControl(i);
            if (i == null) {
                return;
            }
            // A missing extra gives -1. The two listed codes tear down pay state, open dialogs and
            // any PayView, then show the non-cancelable exit dialog, which reports that code as
            // the result.
            final int code = i.getIntExtra("action_code", -1);
            if (code == 4010201 || code == 4009911) {
                PayManager.INSTANCE.clear();
                CouponManager.INSTANCE.dismiss();
                if (PayDialog.getCurrent() != null) {
                    PayDialog.getCurrent().dismiss();
                }
                if (payView != null) {
                    rootLayout.removeAllViews();
                }
                showExitDialog(false, code);

            }

        }
    }


    /**
     * Shows a progress overlay and requests the activity config with the user id, the token and
     * "2". The callback always ends in showPayCenter, even when the response is null.
     */
    private void loadActivityConfig(final boolean isReset, final long userInputAmount) {
        PayLog.info("Pay","获取活动配置");
        CouponManager.INSTANCE.show(activity, "正在进入...");

        configTask = new ConfigTask(activity, new HttpAsyncTask.HttpCallback<ConfigTask.ConfigResponse>() {

            @Override
            public void onResult(int localErrCode, String localErrMsg, ConfigTask.ConfigResponse httpResp) {

                CouponManager.INSTANCE.dismiss();

                if (httpResp != null) {

                    if (!TextUtils.isEmpty(httpResp.getActivityId())) {

                        // The digest combines the user id and the activity id. A different user or
                        // a new activity therefore yields a new value, which re-enables
                        // "act_config_is_show". Example: stored D1 and new D2 sets the flag true;
                        // stored D1 and new D1 leaves the flag as it was.
                        String actConfigId = DigestUtils.digest(CookieManager2.getQihooUserId() + httpResp.getActivityId());
                        String oldActConfigId = FlagStore.getString(activity, "act_config_id");
                        if (TextUtils.isEmpty(oldActConfigId)) {
                            FlagStore.setString(activity, "act_config_id", actConfigId);
                            FlagStore.setBoolean(activity, "act_config_is_show", true);
                        } else {
                            if (!oldActConfigId.equals(actConfigId)) {
                                FlagStore.setString(activity, "act_config_id", actConfigId);
                                FlagStore.setBoolean(activity, "act_config_is_show", true);
                            }
                        }
                    } else {
                        FlagStore.setBoolean(activity, "act_config_is_show", false);
                    }

                    // Only the first ad is used, and only when the array is non-empty and its
                    // first element is non-null.
                    if (httpResp.getAds() != null && httpResp.getAds().length > 0 && httpResp.getAds()[0] != null) {
                        PayLog.info("Pay","intent.put ad_pic:" + httpResp.getAds()[0].getPicUrl());
                        intent.putExtra("ad_pic", httpResp.getAds()[0].getPicUrl());
                        intent.putExtra("ad_url", httpResp.getAds()[0].getAdUrl());

                    }
                } else {
                    FlagStore.setBoolean(activity, "act_config_is_show", false);
                }


                showPayCenter(isReset, userInputAmount);

                configTask = null;
            }
        });
        configTask.execute(new String[]{CookieManager2.getQihooUserId(), CookieManager2.getAccessToken(), "2"});
    }

    /**
     * The first call sets the soft input mode and builds PayCenter from the current intent and
     * couponList. Later calls reuse that instance, so the constructor arguments are those of the
     * first call. Every call resets the user input amount and swaps PayCenter into the root
     * layout.
     */
    private void showPayCenter(boolean isReset, long userInputAmount) {
        if (payCenter == null) {
            activity.getWindow().setSoftInputMode(19);
            payCenter = new PayCenter(activity, intent, couponList);
        }

        payCenter.setUserInputAmount(userInputAmount);
        rootLayout.removeAllViews();
        rootLayout.addView(payCenter, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Fallback list of three fixed types in this order: "zfb", "MOBILE_WEIXIN", "360bi". The last
     * two share one quick-amount array.
     */
    private List defaultPayTypes() {

        String[] quickAmounts = {"500", "1000", "2000", "5000", "10000", "20000", "50000", "100000"};
        PayType zfbPayType = new PayType("zfb", "支付宝",0,  100, 10000000, "确认无误后去支付宝支付", "去支付宝支付", 1.0F, "360bi", quickAmounts, null ,0, 5000, 1, 1);
        String[] otherQuickAmounts = {"500", "1000", "2000", "5000", "10000", "20000", "50000", "100000"};
        PayType wxPayType = new PayType("MOBILE_WEIXIN", "微信", 0,  100, 300000, "确认无误后去微信支付", "去微信支付", 1.0F, "360bi", otherQuickAmounts,null , 0, 5000, 1, 1);
        PayType qibiPayType = new PayType("360bi", "360币", 0,    100, 300000, "确认无误后用360币支付", "用360币支付", 1.0F, "360bi", otherQuickAmounts,null , 0, 5000, 1, 1);
        List paylist=new ArrayList();
        paylist.add(zfbPayType);
        paylist.add(wxPayType);
        paylist.add(qibiPayType);

        return paylist;
    }
    /**
     * Free-way pay always returns true after saving the defaults. Otherwise the stored types are
     * loaded, and the defaults are used and saved when that list is null or empty. Codes 1036 and
     * 1035 then need the type mapped from the code to be in the list. A failed check shows a
     * toast, finishes the activity and returns false.
     */
    private boolean checkPayAvailable(int functionCode) {
        TokenLogUtil.log("jw","pick up switch:true");
        TokenLogUtil.log("jw","pick up payType:"+PayFlow.isFreeWayPay(intent));
        List<PayType> payTypes = null;
        if(PayFlow.isFreeWayPay(intent)){
            payTypes = defaultPayTypes();
            PayTypeStore.savePayTypes(activity, payTypes);
            TokenLogUtil.log("jw","1111111111");
            return true;
        }else{
          payTypes = PayTypeStore.loadPayTypes(activity, intent);
          if (payTypes == null || payTypes.size() == 0) {
            payTypes = defaultPayTypes();
            PayTypeStore.savePayTypes(activity, payTypes);
          }

        }

        if (functionCode == 1025 || functionCode == 2091) {
            if(payTypes ==null || payTypes.size() <= 0){
                ToastUtil.show(activity, "该游戏不能支付");
                activity.finish();
				return false;
            }

        }

        if (functionCode == 1036|| functionCode == 1035) {

			String payType = PayTypeStore.typeForCode(functionCode);
			boolean payAvailable = PayTypeStore.containsType(payType, payTypes);
            if (!payAvailable) {
                ToastUtil.show(activity, "该游戏不能支付");
                activity.finish();
            }
            return payAvailable;
        }

		return true;
	}

    /**
     * 选择支付方式，若列表有则默认用该方式，若列表无则不使用任何方式
     */
    private void choosePayType(boolean needCheck) {
        // needCheck true looks for "BANK_QUICKPAY" and false looks for "360bi"; if several entries
        // match, the last one is kept.
        selectedPayType = null;
        List<PayType> payTypeList = PayTypeStore.loadPayTypes(activity, intent);
		boolean isEnabledQuickPay = false;
		boolean isSupportedQuickPay = false;

        boolean isEnabled360bi = false;
        boolean isSupported360bi = false;

		for (PayType p : payTypeList) {
			String typeId = p.getTypeId();
			if (needCheck && "BANK_QUICKPAY".equalsIgnoreCase(typeId)) {
				isEnabledQuickPay = true;

				selectedPayType = p;
            } else if (!needCheck && "360bi".equalsIgnoreCase(typeId)) {
				isEnabled360bi = true;
                selectedPayType = p;
			}
		}

		// A missing or empty "pay_type_definition" counts as supporting every type.
		String[] supportedPayTypes = intent.getStringArrayExtra("pay_type_definition");
		if (supportedPayTypes == null || supportedPayTypes.length == 0) {
			// 若无支付方式定义则为全部支持
			isSupportedQuickPay = true;
            isSupported360bi = true;
        } else {


			// 若有支付方式定义则检查支付方式
			for (String payTypeDefinition : supportedPayTypes) {
				if (needCheck && "BANK_QUICKPAY".equalsIgnoreCase(payTypeDefinition)) {
                    isSupportedQuickPay = true;
                } else if (!needCheck && "360bi".equalsIgnoreCase(payTypeDefinition)) {
                    isSupported360bi = true;
                }
			}

		}
		// In quick-pay mode the type must be both in the list and supported. Example: list [zfb,
		// BANK_QUICKPAY] with definition ["zfb"] ends with null. In 360bi mode only presence in
		// the list is consulted.
		if (needCheck) {
			if (isEnabledQuickPay && isSupportedQuickPay) {

			} else {
				selectedPayType = null;
			}
        } else {
            if (isEnabled360bi) {

            } else {
                selectedPayType = null;
            }
        }
    }

    /**
     * True only when the definition has exactly one entry and it equals "360bi", ignoring case.
     */
    private boolean isOnly360biType() {
        String[] supportedPayTypes = intent.getStringArrayExtra("pay_type_definition");
        if (supportedPayTypes != null && supportedPayTypes.length == 1 && "360bi".equalsIgnoreCase(supportedPayTypes[0])) {
            return true;
        }

        return false;
    }

	/**
	 * Checks that selectedPayType is the type choosePayType looked for in the same mode.
	 */
	private boolean isPayTypeSelected(boolean needCheck) {
		if (needCheck) {
			return selectedPayType != null && "BANK_QUICKPAY".equalsIgnoreCase(selectedPayType.getTypeId());
        } else {
            return selectedPayType != null && "360bi".equalsIgnoreCase(selectedPayType.getTypeId());
        }
    }

    /**
     * Compares the parsed "amount" extra with the selected type's maximum. Example: parsed 500000
     * against a maximum of 300000 gives false. No selected type also gives false.
     */
    private boolean isAmountWithinLimit() {
        if (selectedPayType != null && NetworkUtils.parseAmount(intent.getStringExtra("amount")) <= selectedPayType.getMaxAmount()) {
			return true;
		}

		return false;
	}

    /**
     * True when the stored last pay type is "BANK_QUICKPAY" or was never stored.
     */
    private boolean isQuickPayDefault() {
        String lastSelectedType = FlagStore.getString(activity, "last_pay_type");
        if ("BANK_QUICKPAY".equalsIgnoreCase(lastSelectedType) || TextUtils.isEmpty(lastSelectedType)) {
            return true;
        }

        return false;
    }

	/**
	 * Runs the coupon query, then the balance query, then the password-switch query when needed,
	 * then the sign-status query, each started from the previous callback. A Qiku login skips the
	 * balance and switch queries and goes straight to the sign status.
	 */
	private void queryCouponAndBalance() {

        Log.i("jw", "activity active:" + activity.isFinishing() + "," + activity);
		CouponManager.INSTANCE.show(activity, "正在进入...");

		new CouponQueryTask(activity, new HttpAsyncTask.HttpCallback<CouponQueryTask.CouponQueryResponse>() {

			@Override
            public void onResult(int localErrCode, String localErrMsg, CouponQueryTask.CouponQueryResponse httpResp) {

                // A null response keeps whatever couponList held before.
                if (httpResp != null) {
                    couponList = httpResp.getCoupons();
                    PayLog.info("Pay","QueryCouponTask get couponList.size:" + couponList.size());
                }

                // Cancels a balance query still running from an earlier pass so that its callback
                // cannot restart the chain.
                if (couponTask != null) {
                    couponTask.cancel(true);
                }

                if (!CookieManager2.isQikuLogin()) {
                    couponTask = new BalanceQueryTask(activity, new HttpAsyncTask.HttpCallback<BalanceQueryTask.BalanceQueryResponse>() {
                        @Override
                        public void onResult(int localErrCode, String localErrMsg, BalanceQueryTask.BalanceQueryResponse httpResp) {
                            // Reset first, so every failure branch leaves "no balance known".
                            amount = -999999999;

                            if (localErrCode != 0) {
                                ToastUtil.show(activity, ResourceHelper.getString(ResourceHelper.ResourceKey.network_not_connected), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                            } else if (httpResp == null) {
                                PayLog.info("Pay","360币余额查询失败, HttpResp is null!");
                                ToastUtil.show(activity, ResourceHelper.getString(ResourceHelper.ResourceKey.qib_query_fail));
                            } else if (!httpResp.isSuccess()) {
                                PayLog.info("Pay","360币余额查询失败, ErrCode: " + httpResp.getErrorCode());
                                ToastUtil.show(activity, ResourceHelper.getString(ResourceHelper.ResourceKey.qib_query_fail));
                            } else {
                                amount = httpResp.getAmount();
                                PayLog.info("Pay","Amount:" + amount);
                                // Example: a balance of 12 is stored as 1200.
                                if (amount != -999999999) {
                                    amount = amount * 100;
                                }
                            }
                            // Written in every branch, so a failed query writes "-999999999".
                            intent.putExtra("qihoo_amount", String.valueOf(amount));
                            // 2 is the default, and this code only ever stores 0 or 1. The switch
                            // is therefore queried on each pass until one query succeeds.
                            if (FlagStore.getInt(activity, "pay_pwd_switch", 2) == 2) {
                                new PwdSwitchTask(activity, new HttpAsyncTask.HttpCallback<PwdSwitchTask.PwdSwitchResponse>() {
                                    @Override
                                    public void onResult(int localErrCode, String localErrMsg, PwdSwitchTask.PwdSwitchResponse httpResp) {
                                        // A failed switch query stores nothing, and the chain
                                        // continues either way.
                                        if (httpResp != null && httpResp.isSuccess()) {

                                            boolean pwdSwitchOn = httpResp.isPwdSwitchOn();
                                            boolean qcoinSwitchOn = httpResp.isQcoinSwitchOn();

                                            SwitchConfig.setSwitch(pwdSwitchOn ? 1 : 0);
                                            SwitchConfig.setQcoinSwitch(qcoinSwitchOn ? 1 : 0);
                                            FlagStore.setInt(activity, "pay_pwd_switch", pwdSwitchOn ? 1 : 0);
                                            FlagStore.setInt(activity, "qcoin_pwd_switch", qcoinSwitchOn ? 1 : 0);
                                        }
                                        queryAlipaySignStatus();
                                    }
                                }).execute(new String[]{CookieManager2.getQihooUserId()});
                            } else {
                                queryAlipaySignStatus();
                            }
                        }
                    }).execute(new String[]{CookieManager2.getQihooUserId(), CookieManager2.getAccessToken()});
                } else {
                    queryAlipaySignStatus();
                }
            }
		}).execute(new String[] { CookieManager2.getQihooUserId(), CookieManager2.getAccessToken(), "1", "1", "0" });

	}

    /**
     * Every branch ends in showNotice; an error only adds a toast. On success, three extras and
     * two flags are written. The flags are keyed per user by the "qihoo_user_id" extra and set
     * opposite to each other: a non-empty sign URI stores true for the unbind flag and false for
     * the signed flag, and an empty one stores the reverse.
     */
    public void queryAlipaySignStatus() {

        PayLog.info("Pay","查询用户 支付宝签约状态，begin.");


        new SignStatusTask(activity, new HttpAsyncTask.HttpCallback<SignStatusTask.SignStatusResponse>() {



            @Override
            public void onResult(int localErrCode, String localErrMsg, SignStatusTask.SignStatusResponse httpResp) {

                PayLog.info("Pay","查询用户 支付宝签约状态，end.");
                PayLog.info("Pay","查询用户 支付宝签约状态，end. localErrCode=" + localErrCode);
                PayLog.info("Pay","查询用户 支付宝签约状态，end. localErrMsg=" + localErrMsg);
                PayLog.info("Pay","查询用户 支付宝签约状态，end. httpResp=" + httpResp);



                if (localErrCode != 0) {

                    ToastUtil.show(activity, ResourceHelper.getString(ResourceHelper.ResourceKey.network_not_connected), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                    showNotice();
                } else if (httpResp == null) {

                    showNotice();
                } else if (httpResp.isSuccess()) {
                    String mSignUri = httpResp.getSignUri();
                    PayLog.info("Pay","查询用户 支付宝签约状态，end. mSignUri=" + mSignUri);
                    String mSignToken = httpResp.getSignToken();
                    // the token itself is kept out of the log
                    PayLog.info("Pay","查询用户 支付宝签约状态，end. mSignToken=" + (TextUtils.isEmpty(mSignToken) ? "" : "******"));
                    String mSignAcountId = httpResp.getSignAccountId();
                    PayLog.info("Pay","查询用户 支付宝签约状态，end. mSignAcountId=" + mSignAcountId);

                    intent.putExtra("daikou_token", mSignToken);
                    intent.putExtra("sign_url", mSignUri);
                    intent.putExtra("daikou_acount_id", mSignAcountId);
                    if (!TextUtils.isEmpty(mSignUri)) {

                        FlagStore.setBoolean(activity, "UnBindAliPayDaiKouStatusFor" + intent.getStringExtra("qihoo_user_id"), true);
                        FlagStore.setBoolean(activity, "IsSignAliPayDaiKou" + intent.getStringExtra("qihoo_user_id"), false);
                    } else {

                        FlagStore.setBoolean(activity, "UnBindAliPayDaiKouStatusFor" + intent.getStringExtra("qihoo_user_id"), false);
                        FlagStore.setBoolean(activity, "IsSignAliPayDaiKou" + intent.getStringExtra("qihoo_user_id"), true);
                    }

                    showNotice();
                } else {

                    showNotice();
                }
            }
        }).execute(new String[] { CookieManager2.getQihooUserId() });
    }

     /**
      * Fetches the notice and puts its text and URL into the intent. Both are left empty unless
      * "error_code" is "0" and the JSON parses. It then refreshes the pay channels twice and calls
      * proceedPay.
      */
     protected void showNotice() {

         PayLog.info("Pay","获取收银台公告信息，begin.");
         new NoticeTask(activity).execute(new ResultListener2() {
             @Override
             public void onResult(String result, final Context context) {
                 PayLog.info("Pay","获取收银台公告信息，end.  result = " + result);

                 String marquee_url = "";
                 String marquee_text = "";
                 try {
                     JSONObject resultJsonObject = new JSONObject(result);
                     String errorCode = resultJsonObject.getString("error_code");
                     if (errorCode.equals("0")) {
                         JSONObject paramsJsonObject = resultJsonObject.getJSONObject("content");
                         JSONObject payChDetailJsonObject = paramsJsonObject.getJSONObject("data");
                         marquee_text = payChDetailJsonObject.getString("msg");

                         marquee_url = payChDetailJsonObject.getString("url");
                     }
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
                 intent.putExtra("marquee_url", marquee_url);
                 intent.putExtra("marquee_text", marquee_text);

                 // Both tasks use the application context and the same intent; backgroundTask runs
                 // only after runningTask succeeds.
                 final ChannelRefreshTask runningTask = new ChannelRefreshTask(context.getApplicationContext(), intent);
                 final ChannelRefreshTask backgroundTask = new ChannelRefreshTask(context.getApplicationContext(), intent);
                 runningTask.refresh(new HttpCallback() {
                     @Override
                     public void onResult(int localErrCode, String localErrMsg, JSONObject remoteContent) {

                         PayLog.info("Pay","联网刷新 支付通道，  localErrCode = " + localErrCode);
                         PayLog.info("Pay","联网刷新 支付通道，  localErrMsg = " + localErrMsg);
                         PayLog.info("Pay","联网刷新 支付通道，  remoteContent = " + remoteContent);
                         // On failure the stored pay types stay as they were and the flow moves
                         // straight to proceedPay.
                         if (localErrCode != 0 || remoteContent == null) {
                             ToastUtil.show(activity, ResourceHelper.getString(ResourceHelper.ResourceKey.network_not_connected), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                             proceedPay();
                             return;
                         }

                         // The fresh list replaces the stored pay types, which proceedPay's
                         // checkPayAvailable will read.
                         List<PayType> list = PayTypeStore.parsePayTypes(activity, remoteContent.toString());


                         PayTypeStore.savePayTypes(activity, list);

                         backgroundTask.setSilent(false);
                         backgroundTask.refresh(new HttpCallback() {
                             @Override
                             public void onResult(int localErrCode, String localErrMsg, JSONObject resp) {
                                 if (localErrCode != 0 || resp == null) {
                                     ToastUtil.show(activity, ResourceHelper.getString(ResourceHelper.ResourceKey.network_not_connected), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                                 }

                                 // The second refresh only adds a toast on failure; proceedPay
                                 // runs whatever its result.
                                 proceedPay();
                                 return;
                             }
                         }, StatParams.forType("4"));
                     }
                 }, StatParams.forType("4"));
             }
         });
     }

    /**
     * Last gate before PayCenter: it re-checks availability against the refreshed types and then
     * opens the config-driven PayCenter with a user input amount of 0.
     */
    private void proceedPay() {
        StatHelper.onEvent(this.activity, "360sdk_pay_open", StatHelper.createParam("PaySource", "游戏消费"));

        if (!checkPayAvailable(functionCode)) {
            return;
        }

        String mCouponValue = "";
        String mCouponMinValue = "";
        Long couponValue = Long.valueOf(0L);

        Long couponMinValue = Long.valueOf(0L);
        // The first coupon is initialized before its values are read.
        if ((couponList != null) && (!couponList.isEmpty())) {
            ((Coupon) couponList.get(0)).initialize();
            mCouponValue = ((Coupon) couponList.get(0)).getMaxValue();
            mCouponMinValue = ((Coupon) couponList.get(0)).getMinAmount();

        }

        Long payAmount = Long.valueOf(NetworkUtils.parseAmount(intent.getStringExtra("amount")));
        Long capableAmount = Long.valueOf(NetworkUtils.parseAmount(intent.getStringExtra("qihoo_amount")));
        if (TextUtils.isEmpty(mCouponMinValue)) {
            couponMinValue = Long.valueOf(0L);
        } else {
            couponMinValue = Long.valueOf(NetworkUtils.parseAmount(mCouponMinValue));
        }

        // The coupon value counts only when the coupon's minimum is at most the pay amount.
        // Example: minimum 1000 and pay 500 keeps 0.
        if ((!TextUtils.isEmpty(mCouponValue)) && (couponMinValue.longValue() <= payAmount.longValue())) {
            couponValue = Long.valueOf(NetworkUtils.parseAmount(mCouponValue));
        }

        // A definition listing only "360bi" ends the flow with result message 1 instead of opening
        // PayCenter.
        if (isOnly360biType()) {
            ToastUtil.show(activity, "360币支付通道已下线，暂时不能支付");
            ((CallbackActivity) this.activity).execCallback(PayHelper.getPayResultMessage(1));
            activity.finish();
            return;
        } else {
            loadActivityConfig(true, 0);
        }

    }

    /**
     * The cancelable form asks to exit: "exit" reports code and finishes, and "continue" reopens
     * the amount selector. The other form has a single button that reports code and finishes. Back
     * and outside touches cannot close either form.
     */
    private final void showExitDialog(boolean cancelable, final int code) {
		String msg = cancelable ? "您确定退出支付吗？" : "登录已失效，请重新登录";
		String positiveButtonText = cancelable ? "退出" : "确定";
		final PayDialog dialog = new PayDialog(this.activity);
		dialog.setStyle(0);
		if (cancelable) {
			dialog.setPrimaryButton(positiveButtonText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    ((CallbackActivity) activity).execCallback(PayHelper.getPayResultMessage(code));
                    activity.finish();
                }
            }, new int[] { -1073741768, -1073741767 });
			dialog.setSecondaryButton("继续支付", new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    dialog.dismiss();
                    showAmountSelector();
                }
            }, new int[] { -1073741766, -1073741765 });
		} else {
			dialog.setSecondaryButton(positiveButtonText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    ((CallbackActivity) activity).execCallback(PayHelper.getPayResultMessage(code));
                    activity.finish();
                }
            }, new int[] { -1073741717, -1073741715 });
		}

		dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContent(dialog.createMessageView(msg, Gravity.CENTER), NetworkUtils.dpToPx(activity, 300), FrameLayout.LayoutParams.WRAP_CONTENT);
        dialog.setColors(new int[] { -1073741743 });
        dialog.setCloseVisible(false);
        dialog.show();
        // If the dialog could not be shown, the caller still gets the result, the activity
        // finishes, and PayManager is cleared.
        if (dialog.isShowFailed()) {
            ((CallbackActivity) activity).execCallback(PayHelper.getPayResultMessage(code));
            if ((activity != null) && (!activity.isFinishing())) {
                activity.finish();
            }
            PayManager.INSTANCE.clear();
        }
    }

    /**
     * The Qiku token is refreshed first only for a Qiku login that already holds a token;
     * prepareAndPay runs whether or not the refresh succeeds.
     */
    private void checkLoginBeforePay() {
        if ((!CookieManager2.isQikuLogin()) || (!QikuTokenManager.getInstance().hasToken())) {
            prepareAndPay();
            return;
        }
        PayLog.info("Pay","check qiku token before pay!");
        QikuTokenManager.getInstance().refreshToken(this.activity, new QikuTokenCallback() { public void onRefreshed(boolean success) { prepareAndPay(); } });
    }

    /**
     * Selects quick pay and goes straight to the coupon and balance queries unless quick pay is
     * selected, is the remembered default and covers the amount. In that case, bind-card data is
     * loaded first when CreditConfig reports it is not already loading.
     */
    private void prepareAndPay() {
        choosePayType(true);
        if ((!isPayTypeSelected(true)) || (!isQuickPayDefault()) || (!isAmountWithinLimit())) {
            queryCouponAndBalance();
            return;
        } else {

            if (CreditConfig.isLoading()) {
                PayLog.info("Pay","预取数据成功");
                queryCouponAndBalance();
            } else {
                PayLog.info("Pay","预取数据...");
                CouponManager.INSTANCE.show(activity, "正在打开支付,请稍候...");
                CreditConfig.loadBindCards(activity, CookieManager2.getQihooUserId(), intent.getStringExtra("access_token"), "user_query", new HttpAsyncTask.HttpCallback<UserQueryTask.UserQueryResult>() {
                    @Override
                    public void onResult(int localErrCode, String localErrMsg, UserQueryTask.UserQueryResult httpResp) {
                            // The listener must be registered before dismiss so that the dismiss
                            // resumes the flow.
                            CouponManager.INSTANCE.setDismissListener(new CouponManager.DismissListener() {
                                @Override
                                public void onDismiss(boolean isUser) {

                                    PayLog.info("Pay","预取数据成功");
                                    queryCouponAndBalance();
                                }
                            });
                            CouponManager.INSTANCE.dismiss(); // the cards are in: go on (the listener hears it)
                    }
                });
            }
        }
    }

    /**
     * Builds or reuses the amount selector dialog. The grid's done listener is replaced on every
     * call, while the button's listener is set only once. Both run the same steps: reject 0 and no
     * network, store the amount, close the dialog and restart the pay chain.
     */
    private void showAmountSelector() {
        if (amountLayout == null) {
            amountLayout = new LinearLayout(activity);
            amountLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            amountLayout.setOrientation(LinearLayout.VERTICAL);
            amountLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (amountGrid == null) {
            amountGrid = new PayAmountSelectorGrid(activity);
            amountGrid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            amountGrid.setPadding(0, NetworkUtils.dpToPx(activity, 10), 0,
                    NetworkUtils.dpToPx(activity, 15));
            String items[] = new String[]{"1000", "5000", "10000", "30000",
                    "50000", "其他"};
            amountGrid.setUnit("元");
            amountGrid.setPayAmountDataArray(items);
            amountLayout.addView(amountGrid);
        }
        amountGrid.setEditViewDoneListener(new EditDoneListener() {

            @Override
            public void onEditDone(int code, View view, Object... args) {
                // 0 means no amount was chosen or entered.
                int payAmount = amountGrid.getEditPayAmount();
                PayLog.info("Pay","mValueGrid.getEditPayAmount():" + payAmount);
                if (payAmount == 0) {
                    ToastUtil.show(activity, "请选择支付金额");
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    ToastUtil.show(activity,"网络环境不通");
                    return;
                }
                // Overwrites the launch amount, so later parseAmount calls read the chosen value.
                intent.putExtra("amount", payAmount + "");

                if (amountDialog != null && amountDialog.isShowing()) {
                    amountDialog.dismiss();
                }
                checkLoginBeforePay();
            }
        });
        if (payButton == null) {
            payButton = new Button(activity);
            payButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    NetworkUtils.dpToPx(activity, 40)));
            payButton.setText("立即支付");
            // The first colour is for the enabled state and the second for the disabled state.
            ColorStateList colorStateList = new ColorStateList(new int[][]{{
                    android.R.attr.state_enabled},
                    {-android.R.attr.state_enabled}},
                    new int[]{Color.WHITE, 0xfff3f3f3});
            payButton.setTextColor(colorStateList);
            ThemeHelper
                    .getInstance(activity)
                    .applyButtonColors(
                            payButton,
                            -1073741717,
                            -1073741715,
                            -1073741716);
            payButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    NetworkUtils.scaleTextSize(activity, 14));
            payButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // 点击了立即支付
                    int payAmount = amountGrid.getEditPayAmount();
                   PayLog.info("Pay","mValueGrid.getEditPayAmount():" + payAmount);
                    if (payAmount == 0) {
                        ToastUtil.show(activity, "请选择支付金额");
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        ToastUtil.show(activity,"网络环境不通");
                        return;
                    }
                    intent.putExtra("amount", payAmount + "");

                    if (amountDialog != null && amountDialog.isShowing()) {
                        amountDialog.dismiss();
                    }
                    checkLoginBeforePay();
                }
            });
            amountLayout.addView(payButton);
        }
        if (amountDialog == null) {
            amountDialog = new PayDialog(activity);
            amountDialog.setStyle(65281);
            amountDialog.setTitle("请选择支付金额");
            amountDialog
                    .setColors(new int[] { -1073741743 });
            amountDialog.setContentPadding(NetworkUtils.dpToPx(activity, 10), 0,
                    NetworkUtils.dpToPx(activity, 10),
                    NetworkUtils.dpToPx(activity, 10));
            amountDialog.setCanceledOnTouchOutside(false);
            // Cancelling the selector shows the cancelable exit dialog with code -1, whose
            // continue button calls this method again.
            amountDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    showExitDialog(true, -1);
                }
            });
            amountDialog.setContentView(amountLayout);
        }
        amountDialog.show();
    }
}
