/*
 * Builds and parses the signed user-configuration request made for a logged-in user.
 * buildRequestParams gathers the user id, session cookies, app key, timestamp and device details
 * into a sorted map and signs it with the app secret. Because isLoginRequired returns true, it
 * then replaces the whole map with an RSA-wrapped random key k and the signed result d encrypted
 * under that key. parseConfig turns the JSON reply into a UserConfig, uses defaults for every
 * switch the server omits, and saves the result through BbsConfig only when error_code is 0.
 * buildQuickInfo and buildRiskControl each pack device fields into JSON and RSA-encrypt it before
 * it joins the parameters.
 */
package com.qihoo.gamecenter.sdk.support.userconfig;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.crypto.RsaUrlEncoder;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.stat.qos.QhOaidUtils;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.support.config.BbsConfig;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConfigTask extends HttpAsyncTask {

	private static final String HTTP_TAG = "MGUserConfigTask";

	@Override
	protected String getUrl() {
		return "https://pay.example/mobile/user_config_v3";
	}

	/**
	 * Application context taken in the constructor; parseConfig uses it only for BbsConfig.save.
	 */
	private final Context appContext;

	public UserConfigTask(Context context, HttpCallback httpCallback) {
		super(context, httpCallback, true);
		appContext = context.getApplicationContext();
	}

	@Override
	protected boolean isLoginRequired() {
		// Because this is always true, buildRequestParams always takes its encryption branch, and
		// the returned map holds only k and d.
		return true;
	}

	@Override
	protected Map buildParams(Context context, String... paramArgs) {

		return buildRequestParams(context, paramArgs);
	}

	/**
	 * Returns null before any signing when the first argument (the user id) is empty or
	 * CookieManager2 returns no cookie array, so the caller gets no parameter map.
	 */
	private Map buildRequestParams(Context context, String... paramArgs) {
		String uid = getParam(0, paramArgs);
		if (TextUtils.isEmpty(uid)) {
			return null;
		}

		// 参与签名的参数放在TreeMap里
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		// Index 0 of the cookie array feeds qcookie and index 1 feeds tcookie. Each value is sent
		// without its first two characters, and an empty slot is left out of the map.
		String[] cookies = CookieManager2.getCookies();
		if(cookies == null){
			return null;
		}
		if(!TextUtils.isEmpty(cookies[0])){
			params.put("qcookie", cookies[0].substring(2));
		}
		
		if(!TextUtils.isEmpty(cookies[1])){
			params.put("tcookie", cookies[1].substring(2));
		}

		params.put("user_id", uid);
		params.put("app_key", NetworkUtils.getAppKey(context));
		// The millisecond timestamp makes the signed input differ between builds, even for the
		// same user.
		params.put("t", String.valueOf(System.currentTimeMillis()));
		
		// quick_info and risk_control are already RSA-encrypted strings and are added only when
		// non-empty.
		String quickInfo = buildQuickInfo(context);
		Logger.debug(HTTP_TAG, "quickInfo=", quickInfo);
		if(!TextUtils.isEmpty(quickInfo)) {
			params.put("quick_info", quickInfo);
		}
		
		String riskControl = UserConfigTask.buildRiskControl(context);
		Logger.debug(HTTP_TAG, "riskControl=", riskControl);
		if(!TextUtils.isEmpty(riskControl)) {
			params.put("risk_control", riskControl);
		}
		try {
			String qdasM2 = QhOaidUtils.getQdasM2(context);
			Logger.debug("qh_oaid","78qdasM2=" ,qdasM2);
			String oaidFromSdk = QhOaidUtils.getOaidFromSdk();
			Logger.debug("qh_oaid","78oadi=" ,oaidFromSdk);
			// A missing qdas_m2 or oaid is sent as an empty string rather than omitted, so both
			// keys are present whenever this block completes.
			if(TextUtils.isEmpty(qdasM2)){
				qdasM2 = "";
			}
			if(TextUtils.isEmpty(oaidFromSdk)){
				oaidFromSdk = "";
			}
			params.put("qdas_m2", qdasM2);
			params.put("oaid", oaidFromSdk);
			params.put("brand", android.os.Build.BRAND);
			params.put("model", android.os.Build.MODEL);
			params.put("os_version", Build.VERSION.RELEASE);
			params.put("m2",NetworkUtils.getM2(context));

			Logger.debug("qh_oaid","m2:" + NetworkUtils.getM2(context));
			Logger.debug("qh_oaid","brand:" + android.os.Build.BRAND);
			Logger.debug("qh_oaid","model:" + android.os.Build.MODEL);
			Logger.debug("qh_oaid","os_version:" + Build.VERSION.RELEASE);
		} catch (Exception e) {
		}

		// The TreeMap keeps its keys sorted, so the same parameters always reach signParams in the
		// same order, whatever order they were inserted in.
		String sign = NetworkUtils.signParams(params, NetworkUtils.getSecret(context));

		if (isLoginRequired()) {// 如果需要登录态，再次加密
			// Each build stores a new random key in the inherited encryptKey field and overwrites
			// the previous one. The signed string is encrypted with that key, the key itself is
			// RSA-encrypted, and the original map is discarded in favour of one holding only k and
			// d.
			encryptKey = CryptoUtils.generateRandomKey();
			String d = CryptoUtils.encrypt(sign, encryptKey);
			String k = RsaUrlEncoder.getInstance().encrypt(encryptKey);
			params = new TreeMap<String, String>();
			params.put("k", k);
			params.put("d", d);
			Logger.debug(HTTP_TAG, getUrl(), "?k=", k, "&d=", d);
		}
		return params;
	}

	@Override
	protected String buildUrl(Context context, String... paramArgs) {
		return null;
	}

	@Override
	protected Object parseContent(JSONObject jo) {
		return parseConfig(jo);
	}

	/**
	 * Returns null for a null reply. A missing error_code reads as -1. Any non-zero code skips the
	 * body, so the UserConfig carries the defaults below plus the code and the raw JSON, and
	 * nothing is saved.
	 */
	protected UserConfig parseConfig(JSONObject joResult) {
		if (joResult == null) {
			return null;
		}

		int errno = joResult.optInt("error_code", -1);
		boolean showMessage = true;
		// Defaults match the UserConfig field initialisers: 600*1000 = 600000 ms and 15*60*1000 =
		// 900000 ms.
		int messageMinInterval = 600 * 1000;// 10分钟
		int messageMaxInterval = 15 * 60 * 1000;// 15分钟
		boolean showMemoryClear = true;
		boolean showPayService = true;
		boolean showBbs = true;
		String bbsUrl = "";
		boolean limitSwitch = false;
		int creditVerifyAmount = 20000;
		int hasMobilePwd = 0;
		int hasQcoinPwd = 0;
		if (errno == 0) {
			creditVerifyAmount = joResult.optInt("credit_verify_amount", 20000);
			Logger.debug(HTTP_TAG, "credit_verify_amount:" + creditVerifyAmount);
			JSONObject joModuleConfig = joResult.optJSONObject("module_config");
			if (joModuleConfig != null) {
				JSONObject joSwitch = joModuleConfig.optJSONObject("switch");
				if (joSwitch != null) {
					JSONObject joMessage = joSwitch.optJSONObject("message");
					if (joMessage != null) {
						// A switch is on only when is_on is exactly 1. If the object is present
						// but is_on is missing, optInt gives 0 and the feature turns off, unlike
						// the default of true used when the object is absent.
						showMessage = joMessage.optInt("is_on") == 1;
						// Server intervals are in seconds and are stored in milliseconds, so
						// min_interval 300 becomes 300000. A message object that lacks an interval
						// key yields 0 ms.
						messageMinInterval = joMessage.optInt("min_interval") * 1000;
						messageMaxInterval = joMessage.optInt("max_interval") * 1000;
					}

					JSONObject joMemoryClear = joSwitch.optJSONObject("memory_clear");
					if (joMemoryClear != null) {
						showMemoryClear = joMemoryClear.optInt("is_on") == 1;
					}

					JSONObject joCustomerService = joSwitch.optJSONObject("customer_service");
					if (joCustomerService != null) {
						showPayService = joCustomerService.optInt("is_on") == 1;
					}

					JSONObject joForum = joSwitch.optJSONObject("forum");
					if (joForum != null) {
						showBbs = joForum.optInt("is_on") == 1;
						bbsUrl = joForum.optString("url");
						// A forum switched on without a URL is forced off. For example,
						// {"is_on":1,"url":""} gives showBbs false and bbsUrl "".
						if (showBbs) {
							if (TextUtils.isEmpty(bbsUrl)) {
								showBbs = false;
							}
						}
					}
					JSONObject mobilepwd = joSwitch.optJSONObject("mobilepwd");
					if(mobilepwd != null) {
						// limit_switch follows the same rule of exactly 1. hasmobilepwd and
						// hasqcoinpwd are kept as raw integers and are 0 when missing.
						limitSwitch = mobilepwd.optInt("limit_switch") == 1;
						hasMobilePwd = mobilepwd.optInt("hasmobilepwd");
						hasQcoinPwd = mobilepwd.optInt("hasqcoinpwd");
					}
				}
			}
		}
		Logger.debug(HTTP_TAG, "showMessage=", showMessage);
		Logger.debug(HTTP_TAG, "showMemoryClear=", showMemoryClear);
		Logger.debug(HTTP_TAG, "showPayService=", showPayService);
		Logger.debug(HTTP_TAG, "showBBS=", showBbs);
		Logger.debug(HTTP_TAG, "bbsUrl=", bbsUrl);
		Logger.debug(HTTP_TAG, "messageMinInterval=", messageMinInterval);
		Logger.debug(HTTP_TAG, "messageMaxInterval=", messageMaxInterval);

		UserConfig userConfig = new UserConfig();
		userConfig.setErrorCode(errno);
		userConfig.setRawResponse(joResult.toString());

		userConfig.setShowMessage(showMessage);
		userConfig.setMessageMinInterval(messageMinInterval);
		userConfig.setMessageMaxInterval(messageMaxInterval);
		userConfig.setShowMemoryClear(showMemoryClear);
		userConfig.setShowPayService(showPayService);
		userConfig.setShowBbs(showBbs);
		userConfig.setBbsUrl(bbsUrl);
		userConfig.setHasMobilePwd(hasMobilePwd);
		userConfig.setLimitSwitch(limitSwitch);
		userConfig.setCreditVerifyAmount(creditVerifyAmount);
		userConfig.setHasQcoinPwd(hasQcoinPwd);

		if (errno == 0) {// 消息与论坛的配置由这里保存，供消息轮询与论坛读取
			// A non-zero code leaves BbsConfig untouched.
			BbsConfig.save(appContext, userConfig);
		}
		return userConfig;
	}

	/**
	 * Holds one parsed reply. Its field defaults equal the fallbacks in parseConfig, and the
	 * intervals are in milliseconds.
	 */
	public static class UserConfig {
		private int errorCode = -1;
		private String rawResponse = "";
		private boolean showMessage = true;// 是否显示消息中心，默认显示
		private int messageMinInterval = 600 * 1000;// 10分钟
		private int messageMaxInterval = 15 * 60 * 1000;// 15分钟
		private boolean showMemoryClear = true;// 是否显示内存清理，默认显示
		private boolean showPayService = true;// 是否显示充值服务，默认显示
		private boolean showBbs = true;// 是否显示论坛，默认显示
		private String bbsUrl = "";// 论坛的连接，如果这里是空也不显示
		private boolean limitSwitch = false;// 限额开关
		private int creditVerifyAmount = 20000;// 需要实名认证的限额
		private int hasMobilePwd = 0;// 是否设置支付密码
		private int hasQcoinPwd = 0;// 是否设置二级密码

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getRawResponse() {
			return rawResponse;
		}

		public void setRawResponse(String rawResponse) {
			this.rawResponse = rawResponse;
		}

		public boolean isShowMessage() {
			return showMessage;
		}

		public void setShowMessage(boolean showMessage) {
			this.showMessage = showMessage;
		}

		public int getMessageMinInterval() {
			return messageMinInterval;
		}

		public void setMessageMinInterval(int messageMinInterval) {
			this.messageMinInterval = messageMinInterval;
		}

		public int getMessageMaxInterval() {
			return messageMaxInterval;
		}

		public void setMessageMaxInterval(int messageMaxInterval) {
			this.messageMaxInterval = messageMaxInterval;
		}

		public boolean isShowMemoryClear() {
			return showMemoryClear;
		}

		public void setShowMemoryClear(boolean showMemoryClear) {
			this.showMemoryClear = showMemoryClear;
		}

		public boolean isShowPayService() {
			return showPayService;
		}

		public void setShowPayService(boolean showPayService) {
			this.showPayService = showPayService;
		}

		public boolean isShowBbs() {
			return showBbs;
		}

		public void setShowBbs(boolean showBbs) {
			this.showBbs = showBbs;
		}

		public void setBbsUrl(String bbsUrl) {
			this.bbsUrl = bbsUrl;
		}

		public String getBbsUrl() {
			return bbsUrl;
		}

		public boolean isLimitSwitch() {
			return limitSwitch;
		}

		public void setLimitSwitch(boolean limitSwitch) {
			this.limitSwitch = limitSwitch;
		}

		public int getHasMobilePwd() {
			return hasMobilePwd;
		}

		public void setHasMobilePwd(int hasMobilePwd) {
			this.hasMobilePwd = hasMobilePwd;
		}

		public int getCreditVerifyAmount() {
			return creditVerifyAmount;
		}

		public void setCreditVerifyAmount(int creditVerifyAmount) {
			this.creditVerifyAmount = creditVerifyAmount;
		}
		
		public int getHasQcoinPwd() {
			return hasQcoinPwd;
		}
		
		public void setHasQcoinPwd(int hasQcoinPwd){
			this.hasQcoinPwd = hasQcoinPwd;
		}
	}

	/**
	 * Hashes the device id with DigestUtils before it goes into the JSON, and includes did and m2
	 * only when they are non-empty. The JSON string, which is "{}" if both are empty, is then
	 * RSA-encrypted. If a JSONException occurs, it is logged and whatever was already added is
	 * still encrypted.
	 */
	public static String buildQuickInfo(Context context) {
		JSONObject json = new JSONObject();

		String did = NetworkUtils.getDeviceId(context);
		did = DigestUtils.digest(did);
		Logger.debug(HTTP_TAG, "did=", did);
		String m2 = NetworkUtils.getM2(context);
		Logger.debug(HTTP_TAG, "m2=", m2);
		try {
			if (!TextUtils.isEmpty(did)) {

				json.put("did", did);
			}
			if (!TextUtils.isEmpty(m2)) {
				json.put("m2", m2);
			}
		} catch (JSONException e) {
			Logger.warn(HTTP_TAG, e.toString());
		}
		String quickInfo = json.toString();
		Logger.debug(HTTP_TAG, "quickInfo=", quickInfo);
		return RsaUrlEncoder.getInstance().encrypt(quickInfo);
	}

	/**
	 * Adds IMSI, MAC address and phone number from NetworkUtils, each only when non-empty, then
	 * RSA-encrypts the resulting JSON string.
	 */
	public static String buildRiskControl(Context context) {
		JSONObject json = new JSONObject();
		String details = "";
		String imsi = NetworkUtils.getImsi(context);
		String mac = NetworkUtils.getMac(context);
		String mobileNum = NetworkUtils.getMobileNumber(context);

		Location loc = new Location(details);

		String latitude = null;
		String longitude = null;
		String time = null;
		if (!TextUtils.isEmpty(loc.getProvider())) {
			Logger.debug(HTTP_TAG, "loc=", loc.toString());
			latitude = String.valueOf(loc.getLatitude());
			longitude = String.valueOf(loc.getLongitude());
			time = String.valueOf(loc.getTime());
		}
		try {
			if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
				// The position is "latitude|longitude|time", cut to at most 64 characters. For
				// example, "39.9|116.4|12345" is 16 characters and stays whole, while a longer
				// string loses its tail, which can clip the time field.
				String position = latitude + "|" + longitude + "|" + time;

				if (position.length() > 64) {
					position = position.substring(0, 64);
				}
				json.put("position", position);
			}

			if (!TextUtils.isEmpty(imsi)) {
				json.put("imsi", imsi);
			}
			if (!TextUtils.isEmpty(mac)) {
				json.put("mac", mac);
			}
			if (!TextUtils.isEmpty(mobileNum)) {
				json.put("mobile_num", mobileNum);
			}
		} catch (JSONException e) {
			Logger.error(HTTP_TAG, e.toString());
		}

		return RsaUrlEncoder.getInstance().encrypt(json.toString());
	}
}
