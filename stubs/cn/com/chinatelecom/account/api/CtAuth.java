package cn.com.chinatelecom.account.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for China Telecom's account SDK (cn.com.chinatelecom.account.api), which asks the carrier's
 * gateway about the SIM and can't be had here. The SIM's number, access code and gateway auth are what a
 * test sets with setSimAccount. requestPreLogin answers {"result":0,"data":{"number" (masked),"accessCode",
 * "gwAuth"}}; with nothing set, or before init, it fails with a non-zero result.
 */
public class CtAuth {
    private static final CtAuth INSTANCE = new CtAuth();
    private static String simNumber;
    private static String simAccessCode;
    private static String simGwAuth;
    private String appId;

    /** The SIM's phone number and what the gateway gives for it; a null number: no usable SIM. */
    public static void setSimAccount(String number, String accessCode, String gwAuth) {
        simNumber = number;
        simAccessCode = accessCode;
        simGwAuth = gwAuth;
    }

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    /** traceLogger: the SDK's log hook (TraceLogger); none is used here. */
    public void init(Context context, String appId, String appSecret, Object traceLogger) {
        this.appId = appId;
    }

    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        try {
            JSONObject answer = new JSONObject();
            if (appId == null) {
                answer.put("result", 80102).put("msg", "未初始化");
            } else if (simNumber == null) {
                answer.put("result", 80001).put("msg", "网络无法访问或无可用SIM卡");
            } else {
                String masked = simNumber.substring(0, 3) + "****" + simNumber.substring(simNumber.length() - 4);
                answer.put("result", 0).put("msg", "success").put("data", new JSONObject()
                        .put("number", masked).put("accessCode", simAccessCode).put("gwAuth", simGwAuth));
            }
            listener.onResult(answer.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
