package com.unicom.sdklibrary;

/** Stand-in for China Unicom's number-verification SDK (see WuVerification): a JSON answer. */
public interface ResultListener {
    void callBack(String resultJson);
}
