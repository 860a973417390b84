/*
 * Reads a per-package info file from a fixed external-storage folder and parses it as JSON into
 * LoginInfo. For some format versions, selected fields are decrypted with a fixed DES key. Every
 * getter re-reads and re-parses that file on each call, so no state is kept between calls. A
 * separate "-cid" file supplies the cid, which is combined with the bid to locate an ext JSON file
 * whose baseUrl becomes a message URL. Heartbeat payloads are built as JSON from game and device
 * data and DES-encrypted with the secret key from the info file, or with a fixed key when that key
 * is empty. All DES work goes through desEncrypt and desDecrypt, and ciphertext travels as Base64
 * text.
 */
package com.qihoo.gamecenter.sdk.common.cloud;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CloudUtils {
    /**
     * Log tag passed to Logger.error by the JSON builders and desEncryptString.
     */
    private static String TAG = "HmyUtils";

    /*
    -1:非云环境
    0:payaction不为1
    1:payaction为1
     */
    public static int checkPayAction(Context context, boolean hmCloudEnv, String cloudJsonPath) {


        // Outside the cloud environment the result is -1 without reading any file. Inside it, a
        // missing or unparseable info file gives payAction "", so the result is 0, just as for any
        // value other than "1".
        if (EmulatorDetector.isCloudEnvironment(cloudJsonPath, hmCloudEnv)) {

            String payAction = getHmyPayAction(context);
            String version = getHmyVersion(context);
            if ("1".equals(payAction)) {
                return 1;
            }
            else {
                return 0;
            }
        }
        else {
            return -1;
        }
    }

    /**
     * Builds "/sdcard/hmcp-apkinfos/<package>.info", for example
     * "/sdcard/hmcp-apkinfos/com.example.game.info". If getPackageName throws, the name stays
     * empty and the path becomes "/sdcard/hmcp-apkinfos/.info".
     */
    private static String getHmyInfoPath(Context ctx) {
        String packageName = "";
        try {
            packageName = ctx.getPackageName();
        } catch (Exception e) {
            // fail to get package name
        }

        StringBuilder sb = new StringBuilder();
        sb.append("/").append("sdcard").append("/").append("hmcp-apkinfos").append("/");

        sb.append(packageName).append(".info");
        sb.toString();
        String hmyInfoPath = sb.toString();
        DebugLog.log("pkg getHmyInfoPath hmyInfoPath =" + hmyInfoPath);
        return hmyInfoPath;
    }

    private static String getHmyInfoValue(Context ctx) {
        String info = "";
        try {
            String cidFilePath = getHmyInfoPath(ctx);
            DebugLog.log("getHmyInfoValue cidFilePath=" + cidFilePath);
            // Any exception while building the path, reading the file or trimming leaves info as
            // "". getHmyLoginInfo treats that as no info.
            info = NetworkUtils.readFile(cidFilePath).trim();
            DebugLog.log("getHmyInfoValue 11info=" + info);
        } catch (Exception e) {
            // ignore
        }

        return info;
    }

    /**
     * Holds the fields of the info file. Depending on the file version they are either raw values
     * or values already decrypted by getHmyLoginInfo.
     */
    public static class LoginInfo {
        public String token = null;
        public String version = null;
        public String channelId = null;
        public String secretKey = null;
        public String from = null;
        public String payAction = null;
        public String bid = null;
    }

    /**
     * Returns null for a null context, an empty file, non-JSON content or an unsupported version.
     * Each public getter maps that null to "".
     */
    public static LoginInfo getHmyLoginInfo(Context ctx) {
        DebugLog.log("getHmyLoginInfo start ctx="+ctx);
        if (ctx == null) {
            return null;
        }

        String info = getHmyInfoValue(ctx);
        DebugLog.log("getHmyLoginInfo info="+info);

        if (TextUtils.isEmpty(info)) {
            return null;
        }

        try {
            // All fields are first copied as stored, so version 1.0.0 or a missing version yields
            // the raw values unchanged.
            LoginInfo loginInfo = new LoginInfo();
            JSONObject jsonInfo = new JSONObject(info);
            String version = JsonUtils.getString(jsonInfo, "version");
            loginInfo.version = version;
            String token = JsonUtils.getString(jsonInfo, "token");
            loginInfo.token = token;
            String channelid = JsonUtils.getString(jsonInfo, "channelid");

            loginInfo.channelId = channelid;

            String secretkey = JsonUtils.getString(jsonInfo, "secretkey");

            loginInfo.secretKey = secretkey;

            String from = JsonUtils.getString(jsonInfo, "from");
            loginInfo.from = from;

            String payaction = JsonUtils.getString(jsonInfo, "payaction");
            loginInfo.payAction = payaction;

            String bid = JsonUtils.getString(jsonInfo, "bid");
            loginInfo.bid = bid;

            if (TextUtils.isEmpty(version) || "1.0.0".equalsIgnoreCase(version)) {
                return loginInfo;
            }

            // Versions match case-insensitively. Only token, channelid, secretkey and bid are
            // decrypted; from and payaction always stay as stored. A field that fails to decrypt
            // becomes "" rather than aborting the whole parse.
            if ("1.1.0".equalsIgnoreCase(version) || "1.2.0".equalsIgnoreCase(version)) {
                DebugLog.log("start szhmy version decry123...");
                token = decryptField(token);
                loginInfo.token = token;
                DebugLog.log("info decry token 是否为空？"+TextUtils.isEmpty(token));

                channelid = decryptField(channelid);
                loginInfo.channelId = channelid;
                DebugLog.log("info decry channelid=" + channelid);

                secretkey = decryptField(secretkey);
                loginInfo.secretKey = secretkey;
                DebugLog.log("info decry secretkey 是否为空？" + TextUtils.isEmpty(secretkey));

                bid = decryptField(bid);
                loginInfo.bid = bid;
                DebugLog.log("info decry bid=" + bid);

                return loginInfo;
            }

            // Any other version, such as "2.0.0", is rejected as a whole, so every getter then
            // returns "".
            return null;
        } catch (Exception e) {
            // info is not json format
            return null;
        }
    }

    /**
     * For an empty or 1.0.0 version, the bid read from the file is discarded and replaced by a
     * fixed default. Newer versions return the decrypted bid.
     */
    public static String getHmyBid(Context ctx) {
        DebugLog.log("start getHmyBid...");

        LoginInfo info = getHmyLoginInfo(ctx);

        if (info == null) {
            return "";
        }

        if (TextUtils.isEmpty(info.version) || "1.0.0".equalsIgnoreCase(info.version)) {
            info.bid = "<DEFAULT_BID>";
        }
        DebugLog.log("start getHmyBid bid end ="+info.bid);
        return info.bid;
    }

    /**
     * Callers that encrypt treat an empty result as missing and fall back to a fixed key.
     */
    public static String getHmySecretKey(Context ctx) {
        DebugLog.log("getHmySecretKey start");

        LoginInfo info = getHmyLoginInfo(ctx);
        if (info == null) {
            return "";
        }

        DebugLog.log("getHmySecretKey secretkey 是否为空？" + TextUtils.isEmpty(info.secretKey));

        return info.secretKey;
    }

    public static String getHmyVersion(Context ctx) {
        DebugLog.log("getHmyVersion start");

        LoginInfo info = getHmyLoginInfo(ctx);
        if (info == null) {
            return "";
        }

        DebugLog.log("getHmyVersion end =" + info.version);

        return info.version;
    }

    public static String getHmyChannelId(Context ctx) {
        DebugLog.log("getHmyChannelValue start");

        LoginInfo info = getHmyLoginInfo(ctx);

        if (info == null) {
            return "";
        }

        DebugLog.log("getHmyChannelValue channelid=" + info.channelId);

        return info.channelId;
    }

    /**
     * Used only by checkPayAction, which compares the result with "1".
     */
    private static String getHmyPayAction(Context ctx) {
        DebugLog.log("getHmyPayAction start");

        LoginInfo info = getHmyLoginInfo(ctx);

        if (info == null) {
            return "";
        }

        DebugLog.log("getHmyPayAction payaction=" + info.payAction);

        return info.payAction;
    }
    /**
     * Needs both the info file (through getHmyBid) and the cid file. For bid "b1" and cid "42" the
     * path is "/sdcard/hmcp-apkinfos/b1/42-ext.json". An empty bid or cid leaves an empty path
     * segment.
     */
    private static String getHmyExtJsonPath(Context ctx) {
        String bid = getHmyBid(ctx);
        DebugLog.log("start getHmyExtjsonPath bid=" + bid);
        StringBuilder sb = new StringBuilder();
        sb.append("/").append("sdcard").append("/").append("hmcp-apkinfos").append("/").append(bid).append("/");

        String cid = getHmyCid(ctx);

        sb.append(cid).append("-ext.json");
        sb.toString();
        return sb.toString();
    }

    /**
     * Returns "" when the ext file is empty or has no baseUrl. Otherwise it returns baseUrl
     * followed by "/messageService/send/", the bid, the cid and a digest of the device id, joined
     * with File.separator ("/" on Android).
     */
    public static String getHmyBaseUrl(Context ctx) {
        DebugLog.log("===========getHmyBaseUrl start=========" + ctx);
        String url = "";
        try {
            String baseUrlFilePath = getHmyExtJsonPath(ctx);
            DebugLog.log("===========getHmyBaseUrl baseUrlFilePath=========" + baseUrlFilePath);
            String jsonContent = NetworkUtils.readFile(baseUrlFilePath);
            DebugLog.log("===========getHmyBaseUrl baseUrlFilePath jsonContent=========" + jsonContent);
            if (!TextUtils.isEmpty(jsonContent)) {
                JSONObject jo = new JSONObject(jsonContent);
                url = JsonUtils.getString(jo, "baseUrl");
                DebugLog.log("===jsonContent 解析 baseUrl=" + url);
                if (TextUtils.isEmpty(url)) {
                    return "";
                } else {
                    String md5key = DigestUtils.digest(NetworkUtils.getDeviceId(ctx));
                    String bid = getHmyBid(ctx);
                    DebugLog.log("getHmyBaseUrl bid=" + bid);
                    // Example: baseUrl "X", bid "b1", cid "42" and digest "d" give
                    // "X/messageService/send/b1/42/d".
                    url = url + "/messageService/send/" + bid + File.separator + getHmyCid(ctx) + File.separator + md5key;
                    DebugLog.log("getHmyBaseUrl final url temp = " + url);
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // If an exception occurs after baseUrl has been read, the unextended baseUrl is returned,
        // trimmed.
        return url.trim();
    }

    /**
     * Builds "/sdcard/hmcp-apkinfos/<package>-cid", with an empty package name if getPackageName
     * throws.
     */
    private static String getHmyCidFilePath(Context ctx) {
        String packageName = "";
        try {
            packageName = ctx.getPackageName();
        } catch (Exception e) {
            // fail to get package name
        }

        StringBuilder sb = new StringBuilder();
        sb.append("/").append("sdcard").append("/").append("hmcp-apkinfos").append("/");

        sb.append(packageName).append("-cid");
        sb.toString();
        String cidFilePath = sb.toString();
        return cidFilePath;
    }

    public static String getHmyCid(Context ctx) {

        DebugLog.log("===========getHmyCidValue start=========" + ctx);
        String cid = "";
        try {
            String cidFilePath = getHmyCidFilePath(ctx);
            DebugLog.log("===========getHmyCidValue cidFilePath=========" + cidFilePath);
            String cidStr = NetworkUtils.readFile(cidFilePath);
            DebugLog.log("===========getHmyCidValue cidFilePath cidStr=========" + cidStr);
            // Only the text before the first comma is used, trimmed. For example, " 42 ,7" gives
            // "42". A read failure leaves cid as "".
            String[] cidArr = cidStr.split(",");
            if (cidArr != null && cidArr.length > 0) {
                cid = cidArr[0].trim();
            }
        } catch (Exception e) {
            // ignore
        }

        DebugLog.log("===========getHmyCidValue cidFilePath cid value =========" + cid.trim());
        return cid.trim();
    }


    /**
     * JSONObject.putOpt skips null values, so a missing item drops its key instead of failing. If
     * something throws part-way, the error is logged and whatever was already added is still
     * returned.
     */
    private static String buildGameInfoJson(Activity activity) {
        JSONObject json = new  JSONObject();
        try {
            JSONObject gameJson = new JSONObject();
            gameJson.putOpt("g_timestamps", System.currentTimeMillis());
            gameJson.putOpt("g_pkgname", NetworkUtils.getPackageName(activity));
            gameJson.putOpt("g_appname", NetworkUtils.getAppName(activity));
            gameJson.putOpt("g_gamever", NetworkUtils.getGameVersion(activity));
            gameJson.putOpt("g_appkey", NetworkUtils.getAppKey(activity));
            gameJson.putOpt("g_sdkver", NetworkUtils.getSdkVersion());
            json.put("gameinfo", gameJson);

            JSONObject osJson = new JSONObject();
            osJson.putOpt("o_m2", NetworkUtils.getM2(activity));
            // The network type is concatenated with "" so that it is stored as a string, not a
            // number.
            osJson.putOpt("o_nettype", NetworkUtils.getNetworkType(activity) + "");
            json.put("otherinfo", osJson);

        } catch (Throwable e) {
            Logger.error(TAG, e);
        }

        return json.toString();
    }

    /**
     * 定时心跳上报数据（加密后）
     */
    public static String getHeartbeatPayload(Activity activity) {

        // In the avatar environment no payload is built and "" is returned. Callers must accept an
        // empty payload.
        if (EmulatorDetector.isAvatarEnvironment()) {
            // 阿凡达版本不上传心跳
            return "";
        }
        DebugLog.log(" 定时心跳 postToHmyMsg ");
        String gameInfoJson = buildGameInfoJson(activity);
        DebugLog.log("上传心跳信息加密前："+gameInfoJson);
        // Reads and parses the info file again on every heartbeat.
        String secretKey = CloudUtils.getHmySecretKey(activity);

        if (TextUtils.isEmpty(secretKey)) {
            // 云 secretKey为空的时候使用默认的Key
            secretKey = "<DESKEY>";

        }
        gameInfoJson = CloudUtils.desEncryptString(gameInfoJson, secretKey);
        DebugLog.log("上传信息加密后："+gameInfoJson);
        return gameInfoJson;
    }

    /**
     * An empty field returns "" without reading the key. Otherwise it uses the same key choice as
     * the heartbeat payloads.
     */
    public static String encryptForHmy(Context ctx, String field) {
        DebugLog.log("加密前="+field);
        if (TextUtils.isEmpty(field)) {
            return "";
        }

        String secretKey = CloudUtils.getHmySecretKey(ctx);
        if (TextUtils.isEmpty(secretKey)) {
            // 云 secretKey为空的时候使用默认的Key
            secretKey = "<DESKEY>";
        }
        field = CloudUtils.desEncryptString(field, secretKey);
        DebugLog.log("加密后="+field);
        return field;
    }

    /**
     * Same structure as buildGameInfoJson, plus a leading "phone_assistant" object holding pay =
     * 1.
     */
    private static String buildPayHeartbeatJson(Context ctx) {
        JSONObject json = new JSONObject();
        try {
            JSONObject jsonPidAction = new JSONObject();
            jsonPidAction.putOpt("pay", 1);
            json.put("phone_assistant", jsonPidAction);

            JSONObject gameJson = new JSONObject();
            gameJson.putOpt("g_timestamps", System.currentTimeMillis());
            gameJson.putOpt("g_pkgname", NetworkUtils.getPackageName(ctx));
            gameJson.putOpt("g_appname", NetworkUtils.getAppName(ctx));
            gameJson.putOpt("g_gamever", NetworkUtils.getGameVersion(ctx));
            gameJson.putOpt("g_appkey", NetworkUtils.getAppKey(ctx));
            gameJson.putOpt("g_sdkver", NetworkUtils.getSdkVersion());
            json.put("gameinfo", gameJson);

            JSONObject osJson = new JSONObject();
            osJson.putOpt("o_m2", NetworkUtils.getM2(ctx));
            osJson.putOpt("o_nettype", NetworkUtils.getNetworkType(ctx) + "");
            json.put("otherinfo", osJson);

        } catch (Throwable e) {
            Logger.error(TAG, e);
        }

        return json.toString();
    }

    /**
     * Follows the same flow as getHeartbeatPayload: an avatar check, then JSON built from the
     * context, then encryption with the secret key or the fixed fallback.
     */
    public static String getPayHeartbeatPayload(Context context) {

        if (EmulatorDetector.isAvatarEnvironment()) {
            // 阿凡达版本不上传心跳
            return "";
        }
        DebugLog.log("上传支付心跳的 数据 postToHmyPayMsg start");
        String payHeartBeatJson = buildPayHeartbeatJson(context);

        DebugLog.log("上传信息加密前：" + payHeartBeatJson);

        DebugLog.log("上传信息加密前length：" + payHeartBeatJson.length());
        String desKey = CloudUtils.getHmySecretKey(context);

        if (TextUtils.isEmpty(desKey)) {
            // 云 secretKey为空的时候使用默认的Key
            desKey = "<DESKEY>";
        }
        payHeartBeatJson = CloudUtils.desEncryptString(payHeartBeatJson, desKey);
        DebugLog.log("上传信息加密后end："+payHeartBeatJson);
        DebugLog.log("上传信息加密后length："+payHeartBeatJson.length());
        return payHeartBeatJson;
    }

    /**
     * Decrypts with a fixed key held locally, independent of the info file's secret key. Empty
     * input or any failure yields "".
     */
    private static String decryptField(String field) {
        if (TextUtils.isEmpty(field)) {
            return "";
        }
        String desValue = "";
        try {
            String DES_KEY = "<DECKEY>";

            desValue = CloudUtils.desDecryptString(field, DES_KEY);
        } catch (Exception e) {
            // ignore
        }

        return desValue;
    }

    /**
     * 二进制的des加密byte array，返回加密后的byte   数组
     * <p/>
     * 不返回 String，应为加密后的数据字符不能用来作为字符串，如果作为字符串了，后续再转换成byte数据会失败
     *
     * @param srcData    要加密的byte数组
     * @param desPassword 密钥
     * @return 加密后的byte数组，失败则返回null
     */
    public static byte[] desEncrypt(byte[] srcData, byte[] desPassword) {
        // The same key bytes serve as both the DES key and the CBC IV, so decryption must use
        // identical bytes. Null or empty input, or any cipher error, gives null; errors are
        // printed, not thrown.
        byte[] resultByte = null;
        if (srcData != null && srcData.length > 0) {
            try {
                IvParameterSpec iv = new IvParameterSpec(desPassword);
                SecretKeySpec key = new SecretKeySpec(desPassword, "DES");

                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key, iv); // 初始化密码器

                resultByte = cipher.doFinal(srcData); // 加密，转换为byte数组
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return resultByte;
    }

    /**
     * 二进制的des加密String类型，返回加密后的string
     * <p/>
     * 返回base64 string，避免用加密后的数据作为了字符串后，反向转化成字节数据会失败
     *
     * @param msg    要加密的String
     * @param password 密钥
     * @return 加密后的string
     */
    public static String desEncryptString(String msg, String password) {
        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(password)) {
            return "";
        }

        String ret = "";
        try {
            // getBytes uses the platform default charset. If desEncrypt returns null,
            // Base64.encode throws, and the catch returns "".
            byte[] bytes = desEncrypt(msg.getBytes(), password.getBytes());
            // Base64.DEFAULT wraps long output with line breaks and ends with a newline. The
            // DEFAULT decode in desDecryptString accepts this.
            ret = new String(Base64.encode(bytes, Base64.DEFAULT));
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }
        return ret;
    }

    /**
     * 解密base64 二进制加密的des字符串
     * @param msg 加密串
     * @param password 密钥
     * @return 解密后的string
     */
    public static String desDecryptString(String msg, String password) {

        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(password)) {
            return "";
        }

        String ret = "";
        try {
            // A null result from desDecrypt makes new String throw. That is caught, so any failure
            // returns "".
            byte[] bytes = desDecrypt(Base64.decode(msg.getBytes(), Base64.DEFAULT), password.getBytes());
            ret = new String(bytes);
        } catch (Throwable e) {
            // ignore
        }

        return ret;
    }

    /**
     * 解密 二进制加密的des数组
     * <p/>
     * 对于某些问题字符串，解密会出错，出错返回null
     * @param encryptByte 加密串
     * @param password 密钥
     * @return 解密后的Byte数组
     */
    public static byte[] desDecrypt(byte[] encryptByte, byte[] password) {
        // Mirrors desEncrypt with the key bytes reused as the IV. A wrong key or corrupt input
        // makes doFinal throw, which is swallowed and returns null.
        byte[] resultByte = null;
        if (encryptByte != null && encryptByte.length > 0) {
            try {
                IvParameterSpec iv = new IvParameterSpec(password);
                SecretKeySpec key = new SecretKeySpec(password, "DES");

                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key, iv); // 初始化密码器
                resultByte = cipher.doFinal(encryptByte); // 解密，转换为byte数组
            } catch (Throwable e) {
                // ignore
            }
        }

        return resultByte;
    }
}
