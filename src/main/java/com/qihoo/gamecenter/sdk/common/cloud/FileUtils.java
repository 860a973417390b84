package com.qihoo.gamecenter.sdk.common.cloud;

import java.io.File;

public class FileUtils {
    /** The file exists and is not empty. */
    public static boolean isFileAvailable(String path) {
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }
}
