package com.qihoo.gamecenter.sdk.common.cloud;

import java.io.IOException;
import java.io.OutputStream;

public class StreamUtils {
    /** Writes the text as UTF-8 and flushes it. */
    public static void writeString(String text, OutputStream out) throws IOException {
        out.write(text.getBytes("UTF-8"));
        out.flush();
    }
}
