package com.qihoo.sdk.report;

import java.util.Map;

/**
 * The HTTP client the SDK sends through (see QHConfig.getNetworkProvider).
 */
public interface HttpBufferedProvider {
    HttpBufferedResponse doPost(String url, Map headers, byte[] data);

    HttpBufferedResponse doGet(String url, Map headers);
}
