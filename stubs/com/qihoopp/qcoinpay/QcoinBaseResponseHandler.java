package com.qihoopp.qcoinpay;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Stand-in (with QcoinUtil) for Qihoo's QCoin SDK: the answer of a QCoin request. onSuccess reads the
 * answer's pc_error_code: "0" goes to onSuccessed, any other to onFailed.
 */
public abstract class QcoinBaseResponseHandler {
    public void onSuccess(Header[] headers, Object response) {
        JSONObject json = (JSONObject) response;
        String pc = json.optString("pc_error_code");
        if ("0".equals(pc)) {
            onSuccessed(json);
        } else {
            onFailed(pc, json.optString("uc_error_code"), json.optString("error_msg"));
        }
    }

    public abstract void onFailed(String pcErrorCode, String ucErrorCode, String errorMsg);

    public abstract void onSuccessed(JSONObject json);

    public abstract void onNetWorkError(int code, String errorMsg);
}
