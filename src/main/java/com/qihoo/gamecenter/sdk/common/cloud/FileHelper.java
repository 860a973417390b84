/*
 * Whether a file or directory exists at the path; a null path gives false.
 */
package com.qihoo.gamecenter.sdk.common.cloud;

import java.io.File;

public class FileHelper {
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
