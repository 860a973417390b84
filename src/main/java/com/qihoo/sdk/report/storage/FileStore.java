/*
 * Resolves the directories where report data is kept and offers helpers to copy, append, read,
 * write and delete files under them. getBasePath and getStoragePath fill the static path fields
 * the first time they find them null. The storage root is external storage only when the write
 * permission is held, the media is mounted and a one-time probe write has not failed; otherwise it
 * is the app's internal files directory. A Bootstrap value records that internal choice, so later
 * resolutions skip the external checks. getAvailableSpace measures whichever root is set, and
 * writeBytes refuses to write when that falls to the configured minimum.
 */
package com.qihoo.sdk.report.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.sdk.report.QHConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Random;

public final class FileStore {

    /**
     * Seeded from QHConfig; when that gives null, getBasePath fills it with the app's files
     * directory joined with the persistence directory.
     */
    private static String basePath = QHConfig.getBasePath();
    /**
     * Holds only the root; getStoragePath appends the persistence directory on each call. A null
     * value makes getStoragePath run resolveStoragePath.
     */
    private static String storagePath = QHConfig.getBasePath();
    /**
     * Cleared only when the probe write in isSdCardWritable throws; getSdCardPath then returns
     * null, so storage falls back to internal.
     */
    private static boolean sdCardWritable = true;
    /**
     * Set in the probe's finally block, so after the first attempt, whether it succeeded or
     * failed, later calls skip the probe.
     */
    static boolean sdCardChecked = false;

    /**
     * 获取基础缓存路径
     */
    public static String getBasePath(Context context) {
        // A null basePath becomes filesDir joined with the persistence directory, e.g.
        // "/data/user/0/pkg/files" and "r" give "/data/user/0/pkg/files/r". A seeded basePath is
        // returned as is, without that suffix. Either way the directory is created if it is
        // missing.
        String apiPath = null;
        if (basePath == null) {
            apiPath = context.getFilesDir().getAbsolutePath();
            basePath = joinPath(apiPath, GlobalConfig.persistenceDir);
            ensureDir(basePath);
        } else {
            ensureDir(basePath);
        }
        return basePath;
    }

    /**
     * 获取SDK存储路径
     */
    public static String getStoragePath(Context context) {
        // The root is resolved only while storagePath is null and is cached afterwards. The check
        // is unsynchronized, so two first callers may both resolve; resolveStoragePath itself is
        // synchronized.
        if (storagePath == null) {
            storagePath = resolveStoragePath(context);
        }
        String path = joinPath(storagePath, GlobalConfig.persistenceDir);
        ensureDir(path);
        return path;
    }

    /**
     * Checks in order: a stored marker means internal storage; otherwise the SD path is used if
     * the permission is held and the card is mounted and writable; failing that, it records the
     * marker and returns internal storage.
     */
    private static synchronized String resolveStoragePath(Context context) {
        String path = null;

        // A non-empty stored value means an earlier call fell back to internal storage, so the
        // external checks are skipped entirely.
        String targetPath = Bootstrap.getStringValue(context
                , "KEY_SP_STORAGE_PATH", null);
        if (!TextUtils.isEmpty(targetPath)) {
            return context.getFilesDir().getAbsolutePath();
        }

        boolean permWrite = CommonUtil.hasPermission(context,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // External storage is considered only with the write permission, and getSdCardPath can
        // still return null when the probe failed.
        if (permWrite) {
            boolean isSDWr = isSdCardWritable();
            if (isSDWr) {
                path = getSdCardPath();
            }
        }

        // Storing the marker makes later resolutions take the early return above, even if external
        // storage becomes usable later.
        if (path == null) {
            String innerPath = context.getFilesDir().getAbsolutePath();
            Bootstrap.putValue(context, "KEY_SP_STORAGE_PATH"
                    , "2.17.1_1aaf24f5");
            path = innerPath;
        }

        return path;
    }

    /**
     * The return value comes from the mount state alone. The probe's outcome is recorded in
     * sdCardWritable, which getSdCardPath reads. An empty state string counts as not writable.
     */
    private static boolean isSdCardWritable() {
        String status = Environment.getExternalStorageState();
        if (TextUtils.isEmpty(status)) {
            return false;
        }
        boolean result = status.equals(Environment.MEDIA_MOUNTED);
        if (result && !sdCardChecked) {
            // 写入并删除一个临时文件，检测SD卡是否真的可写
            FileOutputStream output = null;
            File tempFile = null;
            try {
                // Builds a three-character name from the 62-character set, e.g. "aZ3", so the
                // probe uses a fresh random file name.
                Random random = new Random();
                String strSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
                StringBuffer strBuffer = new StringBuffer();
                for (int i = 0; i < 3; i++) {
                    strBuffer.append(strSet.charAt(random.nextInt(62)));
                }
                String fileName = strBuffer.toString();
                String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String filePath = joinPath(basePath, GlobalConfig.persistenceDir);
                File folder = new File(filePath);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                String fullPath = filePath + fileName;
                tempFile = new File(fullPath);
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
                // Writing one byte and then deleting the file tests real write access. Any
                // Throwable while creating or writing marks the card unwritable.
                output = new FileOutputStream(tempFile);
                byte[] buffer = "a".getBytes();
                output.write(buffer);
                output.flush();
                output.close();
                deleteFile(tempFile);
            } catch (Throwable e) {
                CommonUtil.logDebug("ReportEnv", "SD卡存在但是，应用无法往SD卡里写数据"
                        + e.toString());
                Log.w("ReportEnv", "SD卡存在但是，应用无法往SD卡里写数据"
                        + e.toString());
                sdCardWritable = false;
            } finally {
                sdCardChecked = true;
                CommonUtil.closeQuietly(output);
            }
        }
        return result;
    }

    /**
     * Rechecks the mount state and returns the external storage root only when the card is mounted
     * and the probe has not failed. Any exception yields null.
     */
    private static String getSdCardPath() {
        try {
            String external_state = Environment.getExternalStorageState();
            if (TextUtils.isEmpty(external_state)) {
                return null;
            }
            boolean sdCardExist = external_state.equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                if (sdCardWritable) {
                    return sdCardDir.toString();
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Nulls become empty strings, and a slash is added only if the parent lacks a trailing one.
     * For example, ("/a","b") and ("/a/","b") both give "/a/b", and (null,"b") gives "/b".
     */
    private static String joinPath(String parent, String child) {
        if (null == parent) {
            parent = "";
        }
        if (null == child) {
            child = "";
        }
        StringBuffer buffer = new StringBuffer(parent);
        if (!parent.endsWith("/")) {
            buffer.append('/');
        }
        buffer.append(child);
        return buffer.toString();
    }

    /**
     * Returns true when the path is already a directory or was just created. Returns false when
     * mkdirs fails or a non-directory file occupies the path.
     */
    public static boolean ensureDir(String path) {
        File ref = new File(path);
        if (ref.isDirectory()) {
            return true;
        } else if (!ref.exists()) {
            return ref.mkdirs();
        }
        return false;
    }

    /**
     * Prefers storagePath and falls back to basePath; both are roots, not persistence
     * subdirectories. Free bytes are the block size times the available blocks, multiplied as a
     * long, e.g. 4096 × 1000 = 4,096,000. Any Throwable from StatFs gives -1.
     */
    public static long getAvailableSpace() {
        String path = storagePath;
        if (path == null) {
            path = basePath;
        }
        long result = -1;
        try {
            StatFs statFs = new StatFs(path);
            result = statFs.getBlockSize();
            result *= statFs.getAvailableBlocks();
        } catch (Throwable t) {
            CommonUtil.logError("ReportEnv", "", t);
            result = -1;
        }
        return result;
    }

    /**
     * Copies only when the source exists as a regular file and the destination does not exist yet.
     * It returns true only after copyFileData finishes without throwing.
     */
    public static boolean copyFile(String srcFilePath, String destFilePath) {
        boolean result = false;
        try {
            File srcFile = new File(srcFilePath);
            File destFile = new File(destFilePath);
            if (!srcFile.exists()) {
                return result;
            } else if (destFile.exists()) {
                return result;
            }
            File parent = destFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            if (srcFile.isDirectory()) {
                return result;
            }
            copyFileData(srcFile, destFile);
            result = true;
            return result;
        } catch (Throwable t) {
            CommonUtil.logError("ReportEnv", "", t);
            return result;
        }
    }

    /**
     * Copies through channel transfers of at most 256 KiB each; a 600 KiB file, for example, moves
     * as 256, 256 and 88 KiB. It then verifies the lengths and carries over the modification time.
     */
    private static void copyFileData(File srcFile, File destFile) throws IOException {
        if (destFile.exists() && destFile.isDirectory()) {
            throw new IOException("Destination '" + destFile +
                    "' exists but is a directory");
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel input = null;
        FileChannel output = null;
        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);
            input = fis.getChannel();
            output = fos.getChannel();
            long size = input.size();
            long pos = 0;
            long count = 0;
            final long FILE_COPY_BUFFER_SIZE = 1024 * 256;
            while (pos < size) {
                count = size - pos > FILE_COPY_BUFFER_SIZE ? FILE_COPY_BUFFER_SIZE : size - pos;
                // pos advances by what transferFrom actually moved, so a short transfer is
                // continued from the new position on the next pass.
                pos += output.transferFrom(input, pos, count);
            }
        } finally {
            // Each channel is closed before the stream it came from.
            CommonUtil.closeQuietly(output);
            CommonUtil.closeQuietly(fos);
            CommonUtil.closeQuietly(input);
            CommonUtil.closeQuietly(fis);
        }

        // This length check runs after the streams are closed and catches a truncated copy;
        // copyFile catches the IOException and returns false.
        if (srcFile.length() != destFile.length()) {
            throw new IOException("Failed to copy full contents from '" +
                    srcFile + "' to '" + destFile + "'");
        }
        destFile.setLastModified(srcFile.lastModified());
    }

    /**
     * Appends the source's lines to the destination. Both must already exist as regular files.
     * Lines are rewritten with the platform line separator and the default charset.
     */
    public static boolean appendFile(String srcFilePath, String destFilePath) {
        boolean res = true;
        FileOutputStream fos = null;
        OutputStreamWriter outStream = null;
        BufferedWriter bufferedWriter = null;
        FileInputStream fis = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bis = null;
        try {
            File srcFile = new File(srcFilePath);
            File destFile = new File(destFilePath);
            if (!srcFile.exists() || !destFile.exists()) {
                return false;
            } else if (srcFile.isDirectory() || destFile.isDirectory()) {
                return false;
            }
            fos = new FileOutputStream(destFilePath, true);
            outStream = new OutputStreamWriter(fos);
            bufferedWriter = new BufferedWriter(outStream);
            fis = new FileInputStream(srcFilePath);
            inputStreamReader = new InputStreamReader(fis);
            bis = new BufferedReader(inputStreamReader);
            String line = null;
            // A separating newline goes first only when the destination already holds at least 10
            // bytes, so a near-empty destination gets no leading blank line.
            if (destFile.length() >= 10L) {
                bufferedWriter.newLine();
            }
            while ((line = bis.readLine()) != null) {
                bufferedWriter.append(line);
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
        } catch (Throwable e) {
            CommonUtil.logError("ReportEnv", "", e);
            res = false;
        } finally {
            CommonUtil.closeQuietly(bis);
            CommonUtil.closeQuietly(inputStreamReader);
            CommonUtil.closeQuietly(fis);
            CommonUtil.closeQuietly(bufferedWriter);
            CommonUtil.closeQuietly(outStream);
            CommonUtil.closeQuietly(fos);
        }
        return res;
    }

    /**
     * Directories and missing files yield false. A failed direct delete is followed by a rename to
     * "temp_" plus the current millis in the same directory, and the result is that second
     * delete's outcome.
     */
    public static boolean deleteFile(File file) {
        boolean result = false;
        try {
            if (file.isDirectory() || !file.exists()) {
                return result;
            }
            try {
                if (file.delete()) {
                    result = true;
                    return result;
                }
            } catch (Throwable t) {
            }

            File newFile = new File(file.getParentFile(), "temp_" + System.currentTimeMillis());
            boolean renameSuccess = file.renameTo(newFile);
            if (renameSuccess) {
                result = newFile.delete();
            }
        } catch (Throwable t) {
            CommonUtil.logError("ReportEnv", "", t);
        }
        return result;
    }

    public static boolean deleteFileByPath(String dest) {
        File file = new File(dest);
        CommonUtil.logDebug("ReportEnv", "删除文件" + dest);
        return deleteFile(file);
    }

    /**
     * Decodes with the platform default charset; any failure yields an empty string.
     */
    public static String readTextFile(String path) {
        String result = "";
        try {
            byte[] bytes = readBytes(path);
            result = new String(bytes);
        } catch (Throwable t) {
            CommonUtil.logError("ReportEnv", "", t);
        }
        return result;
    }

    /**
     * An empty path yields an empty array. A missing file is created empty, along with its
     * parents, and yields an empty array. A file over GlobalConfig.getMaxBackupSize() is deleted
     * and yields an empty array.
     */
    private static byte[] readBytes(String path) {
        byte[] resByte = new byte[0];
        FileInputStream inputStream = null;
        ByteArrayOutputStream out = null;
        try {
            if (TextUtils.isEmpty(path)) {
                return resByte;
            }
            File file = new File(path);
            if (!file.exists()) {
                try {
                    File parentF = file.getParentFile();
                    if (!parentF.exists()) {
                        parentF.mkdirs();
                    }
                    file.createNewFile();
                } catch (Throwable t) {
                }
                return resByte;
            } else if (file.length() > GlobalConfig.getMaxBackupSize()) {
                CommonUtil.logWarn("ReportEnv", "超出缓存大小限制:"
                        + GlobalConfig.getMaxBackupSize(), null);
                deleteFile(file);
                return resByte;
            }
            out = new ByteArrayOutputStream();
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            // 读到文件末尾
            while ((len = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            resByte = out.toByteArray();
        } catch (Throwable t) {
            CommonUtil.logError("ReportEnv", "", t);
            // A file that cannot be read is deleted, so the next read starts from a fresh empty
            // file.
            deleteFile(new File(path));
        } finally {
            CommonUtil.closeQuietly(inputStream);
            CommonUtil.closeQuietly(out);
        }
        return resByte;
    }

    /**
     * Encodes with the default charset. A null text throws inside the try and yields false.
     */
    public static boolean writeTextFile(String path, String text) {
        boolean result = false;
        try {
            byte[] bytes = text.getBytes();
            result = writeBytes(path, bytes);
        } catch (Throwable t) {
            CommonUtil.logError("ReportEnv", "", t);
        }
        return result;
    }

    /**
     * The parent directories and the file are created before the null-bytes and free-space checks,
     * so a rejected write can still leave an empty file. It returns false when free space is at or
     * below GlobalConfig.getMinStorageSize(), and a -1 from getAvailableSpace is below any
     * non-negative minimum.
     */
    private static boolean writeBytes(String path, byte[] bytes) {
        boolean result = true;
        FileOutputStream fo = null;
        try {
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            File file = new File(path);
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (!file.exists()) {
                CommonUtil.logDebug("ReportEnv", "开始创建文件" + path);
                try {
                    file.createNewFile();
                    CommonUtil.logDebug("ReportEnv", "文件" + path + "创建成功");
                } catch (Throwable t) {
                    CommonUtil.logError("ReportEnv", "", t);
                }
            }
            if (bytes == null) {
                return false;
            }
            if (getAvailableSpace() <= GlobalConfig.getMinStorageSize()) {
                return false;
            }
            try {
                // Opening with append false truncates the file, so it ends up holding exactly
                // these bytes.
                fo = new FileOutputStream(path, false);
                fo.write(bytes);
                fo.flush();
            } catch (Throwable t) {
                result = false;
                CommonUtil.logDebug("ReportEnv", t.toString());
            }
        } finally {
            CommonUtil.closeQuietly(fo);
        }
        return result;
    }

    /**
     * Like writeBytes but without the free-space check or a result. Failures, including a null
     * content, are only logged.
     */
    public static void writeFile(String path, String content) {
        FileOutputStream fo = null;
        try {
            if (TextUtils.isEmpty(path)) {
                return;
            }
            byte[] bytes = content.getBytes();
            if (bytes == null) {
                return;
            }
            File file = new File(path);
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            fo = new FileOutputStream(path, false);
            fo.write(bytes);
            fo.flush();
        } catch (Throwable t) {
            CommonUtil.logError("ReportEnv", "setContent", t);
        } finally {
            CommonUtil.closeQuietly(fo);
        }
    }

    /**
     * Unlike readBytes, a missing file is not created, and the size limit is a fixed 1 MiB
     * (1,048,576 bytes). A larger file is deleted and an empty string returned.
     */
    public static String readFileContent(String path) {
        String res = "";
        FileInputStream fo = null;
        ByteArrayOutputStream out = null;
        try {
            if (TextUtils.isEmpty(path)) {
                return res;
            }
            File file = new File(path);
            if (!file.exists()) {
                return res;
            } else if (file.length() > 1024 * 1024) {
                deleteFile(file);
                return res;
            }
            out = new ByteArrayOutputStream();
            fo = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = fo.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            res = new String(out.toByteArray());
        } catch (Throwable t) {
            CommonUtil.logError("ReportEnv", "getContent", t);
        } finally {
            CommonUtil.closeQuietly(fo);
            CommonUtil.closeQuietly(out);
        }
        return res;
    }
}
