/*
 * Requests a verification code for a bank-card payment and tracks how long the user must wait
 * before asking again. buildParams takes the user id and access token from the Intent extras and
 * the order id and phone number from the call parameters. It signs them, then sends only an
 * RSA-wrapped random key "k" and the encrypted payload "d". When the reply has error_code 0,
 * parseResponse stores the returned interval in a static cache keyed by order id. The static
 * helpers on VerifyResponse then read or adjust that cache. The cache is shared by every task
 * instance in the process, and the code here only adds or overwrites its entries.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.crypto.RsaUrlEncoder;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 获取银行卡支付验证码任务
 */
public class GetVerifyCodeTask extends HttpAsyncTask
{
    /**
     * Must be non-null before buildParams runs, because buildParams reads its extras directly.
     */
    private Intent intent;
    
    /**
     * 验证码发送信息
     */
    public static class VerifyResponse
    {
        /** 返回码 */
        private int errorCode;
        public int getErrorCode() {return errorCode;}
        public void setErrorCode(int errorCode) {this.errorCode = errorCode;}
        
        /** 返回提示信息 */
        private String error;
        public String getError() {return error;}
        public void setError(String error) {this.error = error;}
       
        /** 支付订单号 */
        private String orderId;
        
        /** 记录可发送验证码间隔时间的HashMap */
        private static HashMap intervalCache = new HashMap();
        
        /**
         * 获取间隔发送验证码的时间，单位：秒
         */
        public static long getInterval(String bindId)
        {
            // Gives the seconds still to wait for this order id. For a positive interval it
            // subtracts the whole seconds elapsed since the record was saved: an interval of 60
            // saved 45.9 s ago gives 60 - 45 = 15, and 61 s ago gives 0. An interval of zero or
            // less is returned as stored. An empty id or no record gives 0.
            long result = 0;
            if (!TextUtils.isEmpty(bindId))
            {
                IntervalRecord record = (IntervalRecord)intervalCache.get(bindId);
                if (null != record)
                {
                    long interval = record.getInterval();
                    long time = record.getTime();
                    if (interval > 0)
                    {
                        long diff = (System.currentTimeMillis() - time) / 1000;
                        if (diff <= interval)
                        {
                            result = interval - diff;
                        }
                    }
                    else
                    {
                        result = interval;
                    }
                }
            } 
            PayLog.debug("OAGetVerifyCodeTask","GetInterval BindId: ", bindId, " | Interval: ", result);
            return result;
        }
        
        public static String getMessage(String bindId)
        {
            // Gives "" when there is no record; it can return null if setResponseMsg stored null.
            String result = "";
            if (!TextUtils.isEmpty(bindId))
            {
                IntervalRecord record = (IntervalRecord)intervalCache.get(bindId);
                if (null != record)
                {
                    result = record.getMessage();
                }
            } 
            return result;
        }
        public static void setResponseMsg(String bindId, String msg)
        {
            PayLog.debug("OAGetVerifyCodeTask","SetResponseMsg BindId: ", bindId, " | Msg: ", msg);
            // Only changes the message of an existing record and keeps its saved time; a message
            // for an unknown id is dropped.
            if (!TextUtils.isEmpty(bindId))
            {
                IntervalRecord record = (IntervalRecord)intervalCache.get(bindId);
                if (null != record)
                {
                    record.setMessage(msg);
                }
            } 
        }
        
        /**
         * 保存间隔发送验证码的时间，单位：秒
         */
        public static void setNewInterval(String bindId, long interval, String... msg)
        {
            PayLog.debug("OAGetVerifyCodeTask","SetNewInterval BindId: ", bindId, " | Interval: ", interval);
            // An empty id is ignored; otherwise a new record replaces any old one, so the
            // countdown restarts from now.
            if (TextUtils.isEmpty(bindId))
            {
                return;
            }
            IntervalRecord newRecord = new IntervalRecord();
            newRecord.setInterval(interval);
            newRecord.setTime(System.currentTimeMillis());
            // Only the first optional message is kept, and "" is used when none is given.
            newRecord.setMessage(null != msg && msg.length > 0 ? msg[0] : "");
            intervalCache.put(bindId, newRecord);
        }
    }
    
    /**
     * 存储间隔发送验证码时间的数据类
     */
    private static class IntervalRecord
    {
        /** 间隔发送验证码的时间 */
        private long interval;
        public long getInterval() {return interval;}
        public void setInterval(long interval) {this.interval = interval;}
        
        /** 存入该记录的时间 */
        private long time;
        public long getTime() {return time;}
        public void setTime(long time) {this.time = time;}
        
        /** 提示信息 */
        private String message;
        public String getMessage() {return message;}
        public void setMessage(String message) {this.message = message;}
    }
    
    @Override
    protected Object parseContent(JSONObject jsonObject)
    {
        // Returns null for a null jsonObject, as parseResponse does.
        return parseResponse(jsonObject);
    }
    
    public GetVerifyCodeTask(Context ctx, Intent intent, HttpCallback callback)
    {
        super(ctx, callback, true);
        this.intent = intent;
    }

    /**
     * 组装请求参数，签名并加密后交给父类HttpAsyncTask去请求
     */
    @Override
    protected Map buildParams(Context ctx, String... params)
    {
        // A missing extra or parameter is logged and makes the method return null.
        String qid = intent.getStringExtra("qihoo_user_id");
        if(TextUtils.isEmpty(qid))
        {
            PayLog.error("OAGetVerifyCodeTask","@GetBankTask: Qid is NULL!");
            return null;
        }
        String accessToken = intent.getStringExtra("access_token");
        if(TextUtils.isEmpty(accessToken))
        {
            PayLog.error("OAGetVerifyCodeTask","@GetBankTask: Access token is NULL!");
            return null;
        }
        // Parameters by position are order id, then the card's phone number.
        String orderId = getParam(0, params);
        if(TextUtils.isEmpty(orderId))
        {
            PayLog.error("OAGetVerifyCodeTask","@GetBankTask: OrderId is NULL!");
            return null;
        }
        String mobile = getParam(1, params);
        if(TextUtils.isEmpty(mobile))
        {
            PayLog.error("OAGetVerifyCodeTask","@GetBankTask: Mobile number is NULL!");
            return null;
        }
        
        TreeMap paramsmap = new TreeMap();
        
        paramsmap.put("app_key", NetworkUtils.getAppKey(ctx));//app_key
        paramsmap.put("user_id", qid);//user_id
        paramsmap.put("order_id", orderId);//order_id
        paramsmap.put("access_token", accessToken);//access_token
        paramsmap.put("card_phone", mobile);//card_phone
        // "t" is in milliseconds, unlike the seconds-based "ts" the coupon query sends.
        paramsmap.put("t", String.valueOf(System.currentTimeMillis()));//时间戳t
        
        //对参数签名
        String signedParams = NetworkUtils.signParams(paramsmap, NetworkUtils.getSecret(ctx));
        
        //统一加密
        encryptKey = CryptoUtils.generateRandomKey();
        // The random key was just assigned to the inherited encryptKey field; here it encrypts the
        // signed string, and RSA protects the key itself.
        String resultStr = CryptoUtils.encrypt(signedParams, encryptKey);
        String resultRSA = RsaUrlEncoder.getInstance().encrypt(encryptKey);
        
        // Only "k" and "d" are sent; the signed plain parameters never leave in clear form.
        TreeMap requestmap = new TreeMap();
        requestmap.put("k", resultRSA);
        requestmap.put("d", resultStr);
        PayLog.debug("OAGetVerifyCodeTask", this.getUrl(), "?k=", resultRSA, "&d=", resultStr);
        return requestmap;
    }

    @Override
    protected String buildUrl(Context ctx, String... params)
    {
        return null;
    }
    
    /**
     * Returns null for null input. Otherwise it copies error_code (default -1), error and
     * order_id. Only code 0 caches the interval under order_id, using the error text as the stored
     * message. A missing interval caches 0, so getInterval then reports no wait. A missing
     * order_id becomes "", which setNewInterval ignores.
     */
    protected VerifyResponse parseResponse(JSONObject jsonObject)
    {
        if (null != jsonObject)
        {
            int code = jsonObject.optInt("error_code", -1);
            VerifyResponse verifyResponse = new VerifyResponse();
            verifyResponse.setErrorCode(code);
            verifyResponse.setError(jsonObject.optString("error", ""));
            verifyResponse.orderId = jsonObject.optString("order_id", "");
            int interval = jsonObject.optInt("interval", 0);
            if (-1 == code)
            {
                return verifyResponse;
            }
            if (0 == code)
            {
                // 保存周期时间
                VerifyResponse.setNewInterval(verifyResponse.orderId, interval, verifyResponse.getError());
            }
            
            return verifyResponse;
        }
        return null;
    }

    @Override
    protected String getUrl()
    {
        // Fixed endpoint, also written into buildParams' debug log line.
        return "https://mgame.360.cn/bankpay/getverify.json";
    }
}
