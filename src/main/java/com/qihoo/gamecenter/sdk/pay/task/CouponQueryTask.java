/*
 * Builds a signed, encrypted coupon-query request and turns the JSON reply into a
 * CouponQueryResponse that holds Coupon objects with readable status labels. The buildParams
 * override hands off to buildQueryParams, which checks five string parameters, signs them, and
 * then wraps them as an RSA-protected "k" key plus "d" payload. That step also sets the inherited
 * encryptKey field. The parseContent override hands off to parseResponse, which maps each numeric
 * coupon_status to a label. For unused coupons it compares the reply's "time" with the coupon's
 * valid_end through isWithinTwoDays.
 */
package com.qihoo.gamecenter.sdk.pay.task;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.crypto.RsaUrlEncoder;
import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask;
import com.qihoo.gamecenter.sdk.pay.Coupon;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponQueryTask extends HttpAsyncTask
{   
    /**
     * Returns whatever parseResponse gives, so a null jsonObject yields null rather than a
     * response object.
     */
    @Override
    protected Object parseContent(JSONObject jsonObject)
    {
        return parseResponse(jsonObject);
    }

    
    /**
     * parseResponse, in the outer class, fills the private fields directly; "time" is the server's
     * date and is only used for the expiry check.
     */
    public static class CouponQueryResponse 
    {
        private int errorCode;
        
        private String error;
        
        private String time;
        
        public boolean isSuccess()
        {
            // A reply with no error_code gets -1 from parseResponse, so it counts as a failure
            // here.
            return errorCode == 0;
        }
        
        /**
         * Holds Coupon objects in reply order; the getter returns this list itself, so changes
         * made by callers show up in the response.
         */
        private ArrayList coupons = new ArrayList();
        public ArrayList getCoupons() {return coupons;}
    }
    
    public CouponQueryTask(Context ctx, HttpCallback callback)
    {
        super(ctx, callback, true);
    }

    @Override
    protected Map buildParams(Context ctx, String... params)
    {
  
     // Yields null when any of the five required parameters is empty.
     return buildQueryParams(ctx, params);
    }
    
    
    
    /**
     * 组装请求参数，签名并加密后交给父类HttpAsyncTask去请求
     */
    private  Map buildQueryParams(Context ctx, String... params)
    { 
        // Parameters by position are user id, access token, type, status and stops; the first
        // empty one is logged and stops the build with null.
        String qihooId = getParam(0, params);
        if(TextUtils.isEmpty(qihooId))
        {
            PayLog.error("QueryCouponTask", "QueryCouponTask: qihooId is null!");
            return null;
        }

        String accessToken = getParam(1, params);
        if(TextUtils.isEmpty(accessToken))
        {
            PayLog.error("QueryCouponTask", "QueryCouponTask: access token is null!");
            return null;
        }
        
        String type = getParam(2, params);
        if(TextUtils.isEmpty(type))
        {
            PayLog.error("QueryCouponTask", "QueryCouponTask: type is null!");
            return null;
        }
        
        String status = getParam(3, params);
        if(TextUtils.isEmpty(status))
        {
            PayLog.error("QueryCouponTask", "QueryCouponTask: status is null!");
            return null;
        }
        
        String stops = getParam(4, params);
        if(TextUtils.isEmpty(stops))
        {
            PayLog.error("QueryCouponTask", "QueryCouponTask: stops is null!");
            return null;
        }
        
        // TreeMap iterates keys in sorted order, so signParams sees the entries alphabetically by
        // key whatever order they are put in.
        TreeMap paramsmap = new TreeMap(); 
        paramsmap.put("user_id", qihooId);  
        paramsmap.put("app_key", NetworkUtils.getAppKey(ctx));
        paramsmap.put("access_token", accessToken);
        paramsmap.put("type", type);    
        paramsmap.put("status", status);
        paramsmap.put("stpos", stops);
        // Seconds since the epoch, truncated: 5999 ms becomes "5".
        paramsmap.put("ts", String.valueOf(System.currentTimeMillis()/1000));        
        String secret = NetworkUtils.getSecret(ctx);
        
        // The signature covers every entry above, so any parameter added after this line would not
        // be signed.
        String signedParams = NetworkUtils.signParams(paramsmap, secret);
        
        
        // isLoginRequired here always returns true, so the plain map is always swapped for one
        // holding only "k" and "d".
        if(isLoginRequired())
        {
            // A fresh random key per request encrypts the signed string, and only the
            // RSA-encrypted form of that key is sent.
            encryptKey = CryptoUtils.generateRandomKey();
            String resultStr = CryptoUtils.encrypt(signedParams, encryptKey);
            String resultRSA = RsaUrlEncoder.getInstance().encrypt(encryptKey);
            
            TreeMap tempmap = new TreeMap();
            tempmap.put("k", resultRSA);
            tempmap.put("d", resultStr);
            paramsmap = tempmap;
            
            PayLog.debug("QueryCouponTask", getUrl(), "?k=", resultRSA, "&d=", resultStr);
        }
        
        return paramsmap;
    }

    /**
     * No URL is built from the parameters; the fixed endpoint comes from getUrl.
     */
    @Override
    protected String buildUrl(Context ctx, String... params)
    {
        return null;
    }
    
    /**
     * Returns null only for null input; otherwise it returns a response whose coupon list is
     * filled only when error_code is 0. A missing "coupons" array throws JSONException inside the
     * try block, is caught, and leaves the coupons parsed so far.
     */
    protected CouponQueryResponse parseResponse(JSONObject jsonObject)
    {
        if (null != jsonObject)
        {
            PayLog.debug("QueryCouponTask", "getHttpResp remoteContent="+jsonObject.toString());

            CouponQueryResponse couponQueryResp = new CouponQueryResponse();
            
            // The default of -1 makes a reply without error_code fail isSuccess, so no coupons are
            // read.
            couponQueryResp.errorCode = jsonObject.optInt("error_code", -1);
            couponQueryResp.error = jsonObject.optString("error");
            couponQueryResp.time = jsonObject.optString("time");
            
            if(couponQueryResp.isSuccess()){
        
                try {
                    JSONArray couponArray = jsonObject.getJSONArray("coupons");
                    String state = "";
                    // An empty array leaves the coupon list empty but still returns a successful
                    // response.
                    if(couponArray != null && couponArray.length() > 0){
                        for (int j = 0;j < couponArray.length(); j++) {
                            Coupon coupon = new Coupon();
                            coupon.setSource(((JSONObject)couponArray.get(j)).optString("coupon_source"));
                            coupon.setCode(((JSONObject)couponArray.get(j)).optString("code"));
                            coupon.setBalance(((JSONObject)couponArray.get(j)).optString("balance"));
                            coupon.setLimit(((JSONObject)couponArray.get(j)).optString("coupon_limit"));
                            coupon.setValidBegin(((JSONObject)couponArray.get(j)).optString("valid_begin"));
                            coupon.setValidEnd(((JSONObject)couponArray.get(j)).optString("valid_end"));
                            state = ((JSONObject)couponArray.get(j)).optString("coupon_status");
                            
                            PayLog.debug("QueryCouponTask", "state="+state);
                            
                            // Status "1" means unused: it becomes "soon" when valid_end falls 0 to
                            // 2 days after the server time, otherwise "using".
                            if(state.equals("1")){//1未使用
                                String couponState;
                                
                                if (isWithinTwoDays(couponQueryResp.time,coupon.getValidEnd())) {
                                    couponState = "soon"; 
                                } else {
                                    couponState = "using"; 
                                }
                                coupon.setStatus(couponState);                                
                            }                          
                            else
                            {
                                // Codes 2 to 5 become used, invalid, future and discard; any other
                                // code is stored unchanged, so "7" stays "7" and a missing status
                                // stays "".
                                if(state.equals("2")){//2已使用,3无效,4生效但未开始,5已失效
                                    state = "used";
                                }else
                                if(state.equals("3")){
                                    state = "invalid";
                                }else
                                if(state.equals("4")){
                                    state = "future";
                                }else
                                if(state.equals("5")){
                                    state = "discard";
                                }
                                coupon.setStatus(state);                            
                            }
                            // Each app id is the element's toString; an absent or empty valid_apps
                            // array leaves the coupon's valid apps unset.
                            JSONArray appIds = ((JSONObject)couponArray.get(j)).optJSONArray("valid_apps");     
                            if(appIds != null && appIds.length() > 0){
                                String[] ids = new String[appIds.length()];
                                for (int k = 0;k < appIds.length(); k++){  
                                    ids[k]= appIds.get(k).toString();
                                }
                                coupon.setValidApps(ids);
                            }
                            couponQueryResp.coupons.add(coupon);
        
                        }
                    }
        
                    return couponQueryResp;
        
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            return couponQueryResp;

        }
        return null;
    }
    //检测返回时间（当前）与优惠券截止时间相差是否在0到2天之内
    private boolean isWithinTwoDays(String serverTime,String validEnd) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date currentTime = null;
        Date endTime = null;
        try {
            currentTime = sdf.parse(serverTime);
            endTime = sdf.parse(validEnd); 
        } catch (ParseException e) {
            e.printStackTrace();
            endTime = null;
        }
        if(currentTime != null && endTime != null){
            long daysLeft = (endTime.getTime() - currentTime.getTime())/DateUtils.DAY_IN_MILLIS;     
            if(daysLeft > 2)            
                 return false;
            else if(daysLeft <= 2 && daysLeft >=0) 
                 return true;
        }
        return false;
    }

    @Override
    protected String getUrl()
    {
        // Fixed endpoint; buildQueryParams also writes it into its debug log line.
        return "https://mgame.360.cn/coupon/query.json";
    }
    

    /**
     * Makes buildQueryParams encrypt every request.
     */
    @Override
    protected boolean isLoginRequired()
    {
        return true;
    }
}
