package com.qihoo.sdk.report.upload;

import android.content.Context;

import java.io.IOException;

/**
 * Sends one report body to the SDK's server.
 */
public interface Poster {
    PostResult post(Context context, String body) throws IOException;

    int getRetryCount();
}
