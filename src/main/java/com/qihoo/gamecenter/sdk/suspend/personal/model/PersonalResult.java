package com.qihoo.gamecenter.sdk.suspend.personal.model;

import org.json.JSONObject;

/** The personal centre's answer for a game: an error code and message, or the user's data. */
public class PersonalResult {
    private int errorCode;
    private String errorMessage;
    /** The game the data is for. */
    public String packageName;
    /** The server's "data" object. */
    public JSONObject data;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Reads the HTTP layer's answer whose content is {"errno","errmsg","data"} into base:
     * a server error becomes its error code and message.
     */
    public static PersonalResult parse(String response, PersonalResult base, String packageName) {
        base.packageName = packageName;
        try {
            JSONObject content = new JSONObject(response).getJSONObject("content");
            int errno = content.optInt("errno", -1);
            if (errno != 0) {
                base.setErrorCode(errno);
                base.setErrorMessage(content.optString("errmsg"));
            } else {
                base.data = content.optJSONObject("data");
            }
        } catch (Exception e) {
            base.setErrorCode(1);
            base.setErrorMessage("JSON PARSE ERROR");
        }
        return base;
    }
}
