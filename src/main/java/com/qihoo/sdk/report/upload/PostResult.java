package com.qihoo.sdk.report.upload;

/**
 * What a post gave: success on a 2xx answer; message holds the HTTP code or the error.
 */
public final class PostResult {
    public boolean success;
    public String message;
}
