package com.qihoo.sdk.report;

/**
 * An HTTP answer already read into memory.
 */
public interface HttpBufferedResponse {
    int getResponseCode();

    byte[] getOutput();

    byte[] getError();
}
