/*
 * Static helpers that choose where report data lives on disk and do the file I/O around it. The
 * storage root comes from QHConfig.getBasePath(). If that is null, getStorageDir resolves it once
 * through resolveStoragePath, which prefers external storage when write permission is granted and
 * a one-time write probe succeeds. Otherwise it falls back to the app files directory and records
 * that fallback in Bootstrap preferences. The remaining methods read, write, copy, append and
 * delete files, and most of them catch failures and return false, -1 or an empty result; the last
 * four public methods are other names that delegate to them.
 */
package com.qihoo.mysdk.report.storage;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.storage.Bootstrap;
import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.GlobalConfig;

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

public final class ReportEnv {


    /**
     * Both start from QHConfig.getBasePath(); only when that is null do getCachePath and
     * getStorageDir derive a path from the Context, and the derived value is then kept in the
     * field.
     */
    private static String cacheDir = QHConfig.getBasePath();
    private static String storageDir = QHConfig.getBasePath();
    /**
     * Set after the first write probe so the probe runs once while this stays true; sdCardUsable
     * keeps the probe's outcome.
     */
    static boolean sdCardTested = false;
    private static boolean sdCardUsable = true;

    /**
     *
     * Get the cache path under the app's files directory, creating it if needed
     */
    public static String getCachePath(Context context) {

        // A configured base path is used as it is, while the fallback is filesDir joined with
        // persistenceDir; in both cases the directory is created if missing.
        if (cacheDir == null) {
            cacheDir = joinPath(context.getFilesDir().getAbsolutePath(), GlobalConfig.persistenceDir);
            ensureDir(cacheDir);
        } else {
            ensureDir(cacheDir);
        }
        return cacheDir;
    }

    /**
     *
     * test SD card to write data
     */
    private static boolean testSdCardWrite() {
        String status = Environment.getExternalStorageState();
        if (TextUtils.isEmpty(status)) {
            return false;
        }
        // SD card exists
        boolean mounted = status.equals(Environment.MEDIA_MOUNTED);
        // The return value only says whether storage is mounted; a failed write probe instead
        // clears sdCardUsable, which getExternalStoragePath checks.
        if (mounted) {
            if (!sdCardTested) { // confirm whether SD card path is writable
                FileOutputStream fos = null;
                try {
                    Random r = new Random();
                    StringBuffer sb = new StringBuffer();
                    char[] ALP = ("abcdefghijklmnopqrstuvwxyzABCDEFGH"
                            + "IJKLMNOPQRSTUVWXYZ0123456789").toCharArray();
                    // Three random letters or digits are appended to the probe directory path to
                    // name a throwaway file, which gets one byte written and is then deleted.
                    for (int i = 0; i < 3; i++) {
                        int x = r.nextInt(ALP.length);
                        sb.append(ALP[x]);
                    }
                    String randomAlp = sb.toString();
                    String path = joinPath(Environment
                            .getExternalStorageDirectory().getAbsolutePath(), GlobalConfig.persistenceDir);
                    File files = new File(path);
                    if (!files.exists()) {
                        files.mkdirs();
                    }
                    File f = new File(path + randomAlp);
                    if (!f.exists()) {
                        f.createNewFile();
                    }
                    fos = new FileOutputStream(f);
                    fos.write("a".getBytes());
                    fos.flush();
                    fos.close();
                    deleteFile(f);
                } catch (Throwable e) {
                    CommonUtil.logDebug("ReportEnv", "SD卡存在但是，应用无法往SD卡里写数据" + e.toString());
                    sdCardUsable = false;
                } finally {
                    sdCardTested = true;
                    CommonUtil.closeQuietly(fos);
                }
            }
        }
        return mounted;
    }

    /**
     *
     * Get the storage path, and decide to use the SD card path or cache path
     */
    private static synchronized String resolveStoragePath(Context context) {

        // A non-empty KEY_SP_STORAGE_PATH means an earlier run already fell back, so the files
        // directory is used without probing; the stored value itself is never used as a path.
        String path = Bootstrap.getString(context,
                "KEY_SP_STORAGE_PATH", null);
        if (!TextUtils.isEmpty(path)) { // Has been judged, re-use
            path = context.getFilesDir().getAbsolutePath();
        } else {// First judged

            // Short-circuit: without WRITE_EXTERNAL_STORAGE the probe never runs, and
            // getExternalStoragePath can still return null when the probe failed or there is no
            // storage root.
            if (CommonUtil.hasPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) && testSdCardWrite()) {
                path = getExternalStoragePath();
            }

            // call this when unable to determine out the SD card is writable
            if (path == null) {
                // Only the fallback is recorded, with a fixed marker value, so an external choice
                // is resolved again in a later process while the files-directory choice stays.
                Bootstrap.putValue(context, "KEY_SP_STORAGE_PATH",
                        "2.16.13_1aaf24f5");
                path = context.getFilesDir().getAbsolutePath();
            }
        }
        return path;
    }

    /**
     *
     * Splice to generate file storage path
     */
    private static String joinPath(String parent, String child) {
        // Exactly one '/' separates the parts: ("/data/files", "x") and ("/data/files/", "x") both
        // give "/data/files/x", and a null parent gives "/x".
        if (parent == null) {
            parent = "";
        }
        if (child == null) {
            child = "";
        }
        StringBuffer sb = new StringBuffer(parent);
        if (!parent.endsWith("/")) {
            sb.append('/');
        }
        return sb.append(child).toString();
    }

    /**
     *
     * read the contents of the file
     *
     */
    private static byte[] readFileBytes(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return new byte[0];
        }

        // File does not exist, create an empty file

        File f = new File(filePath);

        // A missing file is created empty so later reads and writes find it, and this read returns
        // an empty array.
        if (!f.exists()) {
            try {
                if (!f.getParentFile().exists()) {
                    f.getParentFile().mkdirs();
                }
                f.createNewFile();
            } catch (Throwable e) {

            }
            return new byte[0];
        }

        // A file larger than the backup size limit is deleted instead of being read, so it is
        // never loaded into memory.
        if (f.length() > GlobalConfig.getMaxBackupSize()) {
            CommonUtil.logWarn("ReportEnv", "超出缓存大小限制:" + GlobalConfig.getMaxBackupSize(), null);
            deleteFile(f);
            return new byte[0];
        }

        byte[] retBuffer;

        FileInputStream fis = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            fis = new FileInputStream(f);
            byte[] temp = new byte[1024];
            int length;
            // reads to the end of the file
            while ((length = fis.read(temp)) > 0) {
                baos.write(temp, 0, length);
            }
            retBuffer = baos.toByteArray();
        } catch (Throwable e) {
            CommonUtil.logError("ReportEnv", "", e);
            // A file that fails to read is deleted too, so the next read starts from an empty
            // file.
            deleteFile(f);
            return new byte[0];
        } finally {
            CommonUtil.closeQuietly(fis);
            CommonUtil.closeQuietly(baos);
        }

        return retBuffer;
    }

    /**
     *
     * Create directory
     */
    public static boolean ensureDir(String dir) {

        File dirFile = new File(dir);
        // Returns false when something other than a directory already sits at the path, or when
        // mkdirs fails.
        if (dirFile.isDirectory()) {
            return true;
        }
        if (!dirFile.exists()) {
            return dirFile.mkdirs();
        }
        return false;
    }

    /**
     *
     * Gets the available capacity of the storage path
     */
    public static long getAvailableSpace() {
        // Measures the filesystem holding storageDir, or cacheDir when storageDir is null; -1
        // means the StatFs query failed.
        String path = storageDir == null ? cacheDir : storageDir;
        StatFs sf = null;

        try {
            sf = new StatFs(path);
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getAvailableBlocks();
            // Both values are already longs when multiplied, so 4096-byte blocks times 1,000,000
            // free blocks gives 4,096,000,000 without int overflow.
            return blockSize * blockCount;

        } catch (Throwable e) {
            CommonUtil.logError("ReportEnv", "", e);
            return -1;
        }
    }

    /**
     *
     * Copy files
     */
    public static boolean copyFile(String sourceFile, String destFile) {

        try {
            File f1 = new File(sourceFile); // The original file
            File f2 = new File(destFile);

            if (!f1.exists()) {
                return false;
            }
            // An existing destination is never overwritten; the copy is refused.
            if (f2.exists()) {
                return false;
            }

            // Create a directory that does not exist
            File dir = f2.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (f1.isDirectory()) {
                return false;
            }

            // A short copy makes doCopyFile throw, which the catch turns into false.
            doCopyFile(f1, f2);
        } catch (Throwable e) {
            CommonUtil.logError("ReportEnv", "", e);
            return false;
        }

        return true;
    }

    private static void doCopyFile(File f1, File f2) throws IOException {


        if (f2.exists() && f2.isDirectory()) {
            throw new IOException("Destination '" + f2 + "' exists but is a directory");
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel in = null;
        FileChannel out = null;
        try {
            fis = new FileInputStream(f1);
            fos = new FileOutputStream(f2);
            in = fis.getChannel();
            out = fos.getChannel();
            long size = in.size();
            long pos = 0;
            long count = 0;
            // Copies in chunks of at most 262144 bytes, so a 600,000-byte file goes as 262144,
            // 262144 and 75712. pos is the write offset in the destination and advances by what
            // transferFrom actually moved, while the source channel's own position advances as it
            // is read.
            while (pos < size) {
                count = (size - pos) > 262144L ? 262144L
                        : (size - pos);
                pos += out.transferFrom(in, pos, count);

            }
        } finally {
            CommonUtil.closeQuietly(out);
            CommonUtil.closeQuietly(fos);
            CommonUtil.closeQuietly(in);
            CommonUtil.closeQuietly(fis);
        }

        // Compared after the streams are closed: a length mismatch raises IOException, and on
        // success the destination gets the source's modification time.
        if (f1.length() != f2.length()) {
            throw new IOException("Failed to copy full contents from '" + f1 + "' to '" + f2 + "'");
        }
        f2.setLastModified(f1.lastModified());

    }

    /**
     *
     * file writing
     */
    private static boolean writeBytes(String filePath, byte[] bytes) {

        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File f0 = new File(filePath);
        if (!f0.getParentFile().exists()) {
            f0.getParentFile().mkdirs();
        }
        File f = f0;
        // The file and its parent are created before the null and free-space checks, so the method
        // can leave an empty file behind and still return false.
        if (!f.exists()) {
            CommonUtil.logDebug("ReportEnv", "开始创建文件" + filePath);
            f = new File(filePath);
            try {
                f.createNewFile();
                CommonUtil.logDebug("ReportEnv", "文件" + filePath + "创建成功");
            } catch (Throwable e) {
                CommonUtil.logError("ReportEnv", "", e);
            }
        }

        if (bytes == null) {
            return false;
        }
        // Writes are refused when free space is at or below the configured minimum.
        if (getAvailableSpace() <= GlobalConfig.getMinStorageSize()) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            // Opened without append, so the file's old content is replaced by bytes.
            fos = new FileOutputStream(filePath, false);
            fos.write(bytes);
            fos.flush();
        } catch (Throwable e) {
            CommonUtil.logDebug("ReportEnv", e.toString());
            return false;
        } finally {
            CommonUtil.closeQuietly(fos);
        }
        return true;
    }

    /**
     * Delete the file
     * @param f the deleted file
     * @return if delete file success
     */
    public static boolean deleteFile(File f) {

        try {
            // Directories and missing paths return false with no delete attempt.
            if (f.isDirectory() || !f.exists()) {
                return false;
            }

            try {
                if (f.delete()) {
                    return true;
                }
            } catch (Throwable e) {
                // do nothing
            }

            // If a direct delete fails or throws, the file is renamed to temp_ plus the current
            // milliseconds in the same directory, and the result of deleting that name is
            // returned.
            File tmpFile = new File(f.getParentFile(), "temp_" + System.currentTimeMillis());
            if (f.renameTo(tmpFile)) {
                return tmpFile.delete();
            }
        } catch (Throwable e) {
            CommonUtil.logError("ReportEnv", "", e);
        }
        return false;
    }

    /**
     *
     * Copy the source file to the target file and append
     * @param filePathSource The source file path
     * @param filePathTarget The target file path
     */
    public static boolean appendFile(String filePathSource, String filePathTarget) {
        FileOutputStream fos = null;
        OutputStreamWriter output = null;
        BufferedWriter writer = null;

        FileInputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader reader = null;
        boolean result = true;
        try {
            File f1 = new File(filePathSource);
            File f2 = new File(filePathTarget);
            if (!f1.exists() || !f2.exists()) {
                return false;
            }

            // Both paths must be regular files; if either is a directory the result is false.
            if (!f1.isDirectory() && !f2.isDirectory()) {
                fos = new FileOutputStream(filePathTarget, true);
                output = new OutputStreamWriter(fos);
                writer = new BufferedWriter(output);

                input = new FileInputStream(filePathSource);
                inputReader = new InputStreamReader(input);
                reader = new BufferedReader(inputReader);

                // A target of 10 bytes or more first gets a line break so the appended text starts
                // on a new line; shorter targets get none.
                if (f2.length() >= 10) {
                    writer.newLine();
                }

                String buf;
                // Copies line by line in the platform default charset, so each source line ends
                // with the platform line separator in the target whatever terminator it had, and a
                // last line without a terminator gains one.
                while ((buf = reader.readLine()) != null) {
                    writer.append(buf);
                    writer.newLine();
                }
                writer.flush();
            } else {
                result = false;
            }

        } catch (Throwable e) {
            result = false;
            CommonUtil.logError("ReportEnv", "", e);
        } finally {
            CommonUtil.closeQuietly(reader);
            CommonUtil.closeQuietly(inputReader);
            CommonUtil.closeQuietly(input);
            CommonUtil.closeQuietly(writer);
            CommonUtil.closeQuietly(output);
            CommonUtil.closeQuietly(fos);
        }
        return result;
    }

    /**
     *
     * Delete the file in the specified path
     */
    public static boolean deleteByPath(String path) {
        File del = new File(path);
        CommonUtil.logDebug("ReportEnv", "删除文件" + path);
        return deleteFile(del);
    }

    /**
     *
     * get the path of storage
     */
    public static String getStorageDir(Context context) {
        // storageDir is resolved once and then cached; persistenceDir is appended on every call,
        // and that directory is created if needed.
        if (storageDir == null) {
            storageDir = resolveStoragePath(context);
        }
        String svDir = joinPath(storageDir, GlobalConfig.persistenceDir);
        ensureDir(svDir);
        return svDir;
    }

    /**
     *
     * Get the SD card path
     */
    private static String getExternalStoragePath() {
        String sdDir = null;
        try {
            String status = Environment.getExternalStorageState();
            if (TextUtils.isEmpty(status)) {
                return null;
            }
            // SD card exists
            boolean sdCardExist = status.equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                // SD root directory
                File sdRoot = Environment.getExternalStorageDirectory();

                // A failed write probe (sdCardUsable false) makes this return null even when
                // storage is mounted, which sends resolveStoragePath to its fallback.
                if (sdRoot != null && sdCardUsable) {
                    sdDir = sdRoot.toString();
                }
            }
        } catch (Throwable e) {
            // do nothing
        }
        return sdDir;

    }

    /**
     *
     * read file
     *
     * @param path file path
     * @return file contents, read failure or file not found, empty string returned
     */
    public static String readFileText(String path) {
        try {
            byte[] body = readFileBytes(path);
            // The bytes are decoded with the platform default charset; since file problems already
            // produce an empty array, they end up as "".
            return new String(body);
        } catch (Throwable e) {
            CommonUtil.logError("ReportEnv", "", e);
        }
        return "";
    }

    /**
     *
     * file writing
     *
     * @param filePath file path
     * @param text     writing text
     * @return whether the success
     */
    public static boolean writeFileText(String filePath, String text) {
        try {
            // Encoded with the platform default charset; a null text throws on getBytes and ends
            // up as false through the catch.
            return writeBytes(filePath, text.getBytes());
        } catch (Throwable e) {
            CommonUtil.logError("ReportEnv", "", e);
        }
        return false;
    }

    // The names ReportStorage calls these by
    public static boolean mergeFile(String filePathSource, String filePathTarget) {
        // Delegates to appendFile, which leaves the source file untouched.
        return appendFile(filePathSource, filePathTarget);
    }

    /**
     * Only copies: the source is not deleted, and an existing destination makes this return false.
     */
    public static boolean moveFile(String sourceFile, String destFile) {
        return copyFile(sourceFile, destFile);
    }

    public static boolean deletePath(String path) {
        return deleteByPath(path);
    }

    /**
     * Returns -1 when the space query fails.
     */
    public static long getFreeSpace() {
        return getAvailableSpace();
    }
}
