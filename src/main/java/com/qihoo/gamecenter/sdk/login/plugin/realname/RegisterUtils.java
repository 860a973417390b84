/*
 * Helpers for the SDK's account registration and real-name flows: input checks (email format, weak
 * passwords, Chinese or non-ASCII text), building request URLs for registration and password
 * change, running a registration request, and reporting outcomes as statistics events.
 * registerByName drives the main path: buildRegisterUrl digests the password and assembles
 * parameters, the URL is fetched over HTTP, and the JSON errno is read into a RegisterResult, with
 * failures sent to LoginStatUtils. getErrorMessage turns server error numbers into localized text
 * for reportRegisterResult. The class holds no state and every method is static.
 */
package com.qihoo.gamecenter.sdk.login.plugin.realname;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ResultFactory;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.translator.UrlTranslator;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.common.stat.StatHelper;
import com.qihoo.gamecenter.sdk.login.plugin.LoginMode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterUtils {

    /**
     * Seeds Random with the current time, so two calls in the same millisecond return the same
     * code; each of the ten iterations appends abs(nextInt()) modulo 10.
     */
    public static String generateRandomCode(Context context) {
        Random r = new Random(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            sb.append(Math.abs(r.nextInt()) % 10);
        }
        String rcode = sb.toString();
        DebugLog.debug("RegisterUtils", "rcode=" + rcode);
        return rcode;
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static boolean isEmail(String mail) {
        return Pattern.matches("^([a-z0-9A-Z_-])+(\\.[a-z0-9A-Z_-]+)*@([a-z0-9A-Z_-])+((\\.\\w{2,3}){1,3})$", mail);
    }

    public static boolean isAlphaNumeric(String str) {
        return Pattern.matches("[a-z0-9A-Z_]+", str);
    }

    /**
     * Needs at least two characters, since indexes 0 and 1 are read without a length check. With
     * two characters the loop never runs, so any two-digit password such as "47" is weak. Example
     * "2468": firstStep is 2-4 = -2, then 4-6 and 6-8 also give -2, so it is weak; "2469" breaks
     * at 6-9 = -3 and falls through to the list lookup.
     */
    public static boolean isWeakPassword(String pwd) {
        char[] pwdChars = pwd.toCharArray();
        int first = Character.digit(pwdChars[0], 10);
        int prevDigit = Character.digit(pwdChars[1], 10);
        boolean weak = first >= 0 && prevDigit >= 0;
        int pwdlen = pwdChars.length;
        int firstStep = first - prevDigit;
        // digits forming an arithmetic sequence (e.g. 123456, 97531) count as weak
        for (int i = 1; i < pwdlen - 1; i++) {
            int step = prevDigit - Character.digit(pwdChars[i + 1], 10);
            prevDigit = Character.digit(pwdChars[i + 1], 10);
            if (step != firstStep) {
                weak = false;
                break;
            }
        }
        if (weak) {
            return true;
        }
        String weakPassword = "asdasd,asdfgh,asdfghjkl,Iloveyou,qwerty,Password,Passwd,Woaini,Wodemima,Woaiwojia,zxcvbn,tamade,nimade,123abc,0123456, 0123456789,100200,102030,121212,111222,115415,123000,123123,123789,12301230,123321,123456,1234560,123465,1234567,12345678,123456789,1234567890,123123123,1314520,1314521,147258369,147852369,159357,168168,201314,211314,321321,456456,4655321,521521,5201314,520520,741852,741852963,7758258,7758521,654321,852963,987654,963852741,000000,11111111111111,112233,666666,888888,abcdef,abcabc,abc123,a1b2c3,aaa111,123qwe,qweasd,admin,password,p@ssword,passwd,iloveyou,1qaz2wsx,qwertyuiop,qq123456,1q2w3e4r,123456abc,abc123456,qazwsxedc,1q2w3e4r5t";
        boolean readWeakPassword = false;
        // Exact, case-sensitive lookup on the comma-split entries, so "Password" and "password"
        // only match as separately listed entries.
        if (Arrays.asList(weakPassword.split(",")).contains(pwd)) {
            readWeakPassword = true;
        }
        return readWeakPassword;
    }

    @SuppressLint("DefaultLocale")
    public static String buildMid(Context context) {
        String deviceId = NetworkUtils.getImei(context);
        if (deviceId == null) {
            deviceId = "none imei";
        }
        String versionName = getOsVersion(context);
        String sign = deviceId + versionName;
        try {
            return URLEncoder.encode(DigestUtils.digest(sign), "UTF-8").toLowerCase();
        } catch (UnsupportedEncodingException ex) {
            DebugLog.error("RegisterUtils", "", ex);
        }
        return sign;
    }

    /**
     * Null, empty or whitespace-only input gives false; otherwise it stops at the first character
     * in the isChineseChar range.
     */
    public static boolean containsChinese(String str) {
        if (str == null || "".equals(str.trim())) {
            return false;
        }

        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (isChineseChar(c)) {
                return true;
            }
        }

        return false;
    }

    @SuppressLint("DefaultLocale")
    public static String buildRegisterUrl(Context context, String user, String pwd, String confirmPwd, String rcode, String regExtra) {
        String pwdMd5;
        try {
            pwdMd5 = "" + URLEncoder.encode(DigestUtils.digest(pwd), "UTF-8").toLowerCase();
        } catch (UnsupportedEncodingException ex) {
            DebugLog.error("RegisterUtils", "", ex);
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("account", user);
        params.put("type", isEmail(user) ? "1" : "4");
        params.put("password", pwdMd5);
        params.put("pwdmethod", "1");
        params.put("fields", "qid,username,loginemail");
        params.put("head_type", "m");
        params.put("mid", buildMid(context));
        params.put("sc", rcode);
        params.put("uc", confirmPwd);
        params.put("is_keep_alive", "1");
        Logger.debug("is_keep_alive", "==母体注册参数添加is_keep_alive（注册）==");

        params.put("method", "CommonAccount.register");
        params.put("mid", DigestUtils.digest(NetworkUtils.getDeviceId(context)));
        params.put("m2", NetworkUtils.getM2(context));
        DebugLog.debug("RegisterUtils", "getRegisterUrl params = " + params);
        String url = UrlTranslator.buildUrl(params, NetworkUtils.getAppKey(context));
        DebugLog.debug("RegisterUtils", "getRegisterUrl url = " + url);
        return url;
    }

    /**
     * Covers U+4E00 to U+9FA5, the basic CJK Unified Ideographs block; full-width punctuation lies
     * outside it.
     */
    public static boolean isChineseChar(char c) {
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    /**
     * Integer division by 128 is non-zero exactly for chars at or above 128, so this returns the
     * index of the first non-ASCII char, or -1 for empty or all-ASCII text.
     */
    public static int findFirstNonAscii(Editable str) {
        if (!TextUtils.isEmpty(str)) {
            char[] charArray = str.toString().toCharArray();
            for (int i = 0; i < charArray.length; ++i) {
                if ((charArray[i] / 128) != 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Truncates the Editable in place from the first non-ASCII character to its end and returns
     * that same Editable, or null when nothing was removed. For "ab中cd" the index is 2 and the
     * text becomes "ab".
     */
    public static Editable removeNonAscii(Editable str) {
        int index = findFirstNonAscii(str);
        if (index != -1) {
            return str.delete(index, str.length());
        }
        return null;
    }


    @SuppressLint("DefaultLocale")
    public static String buildModifyPwdUrl(Context context, String account, String oldPwd, String newPwd, String fields) {
        String oldPwdMd5;
        String newPwdMd5;
        try {
            oldPwdMd5 = "" + URLEncoder.encode(DigestUtils.digest(oldPwd), "UTF-8").toLowerCase();
            newPwdMd5 = "" + URLEncoder.encode(DigestUtils.digest(newPwd), "UTF-8").toLowerCase();
        } catch (UnsupportedEncodingException ex) {
            DebugLog.error("RegisterUtils", "", ex);
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("type", "2");
        params.put("oldpwd", oldPwdMd5);
        params.put("newpwd", newPwdMd5);

        params.put("method", "CommonAccount.modifyAccountPwd");

        DebugLog.debug("RegisterUtils", "getModifyPwdUrl params = " + params);
        String url = UrlTranslator.buildUrl(params, NetworkUtils.getAppKey(context));
        DebugLog.debug("RegisterUtils", "getModifyPwdUrl url = " + url);
        return url;
    }

    /**
     * A response that is not valid JSON leaves errNo at -1 and errMsg empty, so it is reported as
     * a failure. Error fields are attached only on failure, the mode is put in every case, and
     * errno 0 selects the success event name.
     */
    public static void reportRegisterResult(String response, String mode, Context context) {
        int errNo = -1;
        String errMsg = "";
        try {
            JSONObject data = new JSONObject(response);
            errNo = data.optInt("errno", -1);
            errMsg = data.optString("errmsg", "");
            errMsg = getErrorMessage(errNo, errMsg);
        } catch (Exception ex) {
            DebugLog.error("RegisterUtils", "statOnRegisterEnd Error!", ex);
        }

        HashMap<String, String> stat = new HashMap<String, String>();
        if (errNo != 0) {
            stat.put("login_error_no", "" + errNo);
            stat.put("login_error_msg", errMsg);
        }

        stat.put("login_reg_mode", mode);

        StatHelper.onEvent(context, errNo == 0 ? "360sdk_login_reg_success" : "360sdk_login_reg_failed", stat);
    }


    /**
     * Listed error numbers map to localized LoginMode strings and override the server message; for
     * other numbers a non-empty server message is used, else the generic io_exception text. For
     * example 1037 yields reg_account_used whatever msg holds, while 9999 with msg "busy" yields
     * "busy".
     */
    public static String getErrorMessage(int errno, String msg) {
        if (213 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_name_used);
        }

        if (215 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_name_vacant);
        }

        if (225 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_name_invalid);
        }

        if (231 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_name_too_long);
        }

        if (232 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_mail_format);
        }

        if (1030 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_account_vacant);
        }

        if (1033 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_account_type);
        }

        if (1034 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_account_length);
        }

        if (1035 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_account_invalid);
        }

        if (1037 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_account_used);
        }

        if (1060 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_pwd_invalid);
        }

        if (1070 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_req_source);
        }

        if (1251 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_encryption_invalid);
        }

        if (1252 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_mid_invalid);
        }

        if (5010 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_verify_need);
        }

        if (5011 == errno) {
            return LoginMode.getString(LoginMode.ResKey.reg_verify_error);
        }

        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }

        return LoginMode.getString(LoginMode.ResKey.io_exception);
    }

    /**
     * verify is passed as the confirm-password parameter uc, and sc as rcode. Returns null only
     * when no URL could be built; otherwise the result holds the raw response, plus the parsed
     * JSON and errno when the body parses. A parse failure is logged and leaves errno at the
     * RegisterResult default, and any non-zero errno is reported to LoginStatUtils with the URL
     * and result text.
     */
    public static RegisterResult registerByName(Context context, String username, String pwd, String verify, String sc) {
        DebugLog.debug("RegisterUtils", "doNameRegister : ", "name: ", username, " pwd: ", "***", " verify: ", verify, " sc: ", sc);

        String url = buildRegisterUrl(context, username, pwd, verify, sc, null);
        DebugLog.debug("RegisterUtils", "url: ", url);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        RegisterResult result = new RegisterResult();
        String httpRet = ResultFactory.getContent(new OkHttpExecuter(context).get(url));
        result.responseText = httpRet;
        result.response = httpRet;
        if (!TextUtils.isEmpty(httpRet)) {
            try {
                JSONObject respObj = new JSONObject(httpRet);
                DebugLog.debug("RegisterUtils", "nameRegister----HttpServerAgent=" + respObj);
                result.json = respObj;
                result.errno = respObj.getInt("errno");
                DebugLog.debug("RegisterUtils", "qt: ", CookieManager2.getQt());
            } catch (Throwable e) {
                e.printStackTrace();
                DebugLog.error("RegisterUtils", "parse server ret error: ", e);
            }
        }
        if (result.errno != 0) {
            LoginStatUtils.sendApiErrorStat(context, String.valueOf(result.errno), url, result.toText(), false);
        }
        return result;

    }

    /**
     * 实名制上报
     */
    public static void reportSmzEvent(Context context, int type, String smzcode) {
        if (context == null)
            return;

        String stat_id = "";

        // Types 2 and 3 mark login and pay invocation, 21 and 31 their successful commits; any
        // other type leaves stat_id empty and the event is still sent with that empty ID.
        switch (type) {
            case 2:
                stat_id = "360sdk_smz_login_invoke";
                break;
            case 3:
                stat_id = "360sdk_smz_pay_invoke";
                break;
            case 21:
                stat_id = "360sdk_smzlogin_commit_sucess";
                break;
            case 31:
                stat_id = "360sdk_smzpay_commit_sucess";
                break;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // Concatenating onto "" turns a null code into the text "null".
        params.put("smzcode", "" + smzcode);
        params.put("code_explain", "0不认证，1首次登录认证，2每次登录认证，3不可跳过登录认证");
        StatHelper.onEvent(context, stat_id, params);
    }

    public static void reportSmzClose(Context context, int type) {
        if (context == null)
            return;

        String stat_id = "";

        // Type 0 reports a login-flow close and 1 a pay-flow close; other types send an event with
        // an empty ID.
        switch (type) {
            case 0:
                stat_id = "360sdk_smz_login_close";
                break;
            case 1:
                stat_id = "360sdk_smz_pay_close";
                break;
        }
        StatHelper.onEvent(context, stat_id);

    }
}
