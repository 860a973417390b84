/*
 * Keeps one JSON object of key/value pairs in memory and mirrors it to a single file in the app's
 * cache directory, named from a fixed prefix plus the app key. The singleton loads the file once
 * when it is built. getLong and getString read the in-memory object, reloading it first in strict
 * mode. putValue updates the object and rewrites all of it to the file. Errors are logged and
 * lookups return null, unless strict mode turns each error into a RuntimeException.
 */
package com.qihoo.cache.json;

import android.content.Context;

import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.GlobalConfig;
import com.qihoo.mysdk.report.storage.ReportEnv;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;

public final class JsonFilePersister {
    /**
     * Built eagerly when the class initialises, so the file is read at that moment; if no path can
     * be built yet, the object starts empty.
     */
    private static JsonFilePersister instance = new JsonFilePersister();
    protected File file;
    /**
     * if true, the file is reloaded before every lookup and errors are rethrown
     */
    protected static boolean strictMode;
    protected JSONObject json;
    protected String filePath;

    public static JsonFilePersister getInstance() {
        return instance;
    }

    private JsonFilePersister() {
        // load returns without assigning json when no file can be opened or the file is empty,
        // which is why the null check follows.
        load(strictMode);
        if (json == null) {
            json = new JSONObject();
        }
    }

    private boolean contains(String key) {
        if (strictMode) {
            load(strictMode);
        }
        return json != null && json.has(key);
    }

    public final Long getLong(String key) {
        if (!contains(key)) {
            return null;
        }
        try {
            return json.getLong(key);
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }

    /**
     * Reads the whole object with readUTF, so the file must start with a two-byte length followed
     * by modified UTF-8, as putValue's writeUTF produces. Unparseable text leaves the current
     * object in place, and an empty string with isCreateFile set replaces it with an empty object.
     */
    private void load(boolean isCreateFile) {
        RandomAccessFile randomAccessFile = openFile();
        if (null == randomAccessFile) {
            return;
        }
        String jsonText = null;
        try {
            if(randomAccessFile.length() <= 0) {
                return;
            }
            jsonText = randomAccessFile.readUTF();
        } catch (Throwable e) {
            logError(e);
        } finally {
            try {
                randomAccessFile.close();
            } catch (Throwable ignored) {
            }
        }
        if (jsonText != null && jsonText.length() > 0) {
            try {
                json = new JSONObject(jsonText);
            } catch (Throwable e) {
                logError(e);
            }
        }else{
            if(isCreateFile) {
                json = null;
            }
        }
        if (json == null) {
            json = new JSONObject();
        }
    }


    private RandomAccessFile openFile() {
        // The path is built once and cached. While the context or app key is missing it stays
        // null, openFile returns null, callers skip the file, and the next call tries again.
        if (null == filePath) {
            Context context = GlobalConfig.getApplicationContext();
            String appKey = CommonUtil.loadAppKey(context);
            if (null == context || null == appKey) {
            } else {
                filePath = ReportEnv.getCachePath(context)
                        + "QHA_JSON_PERSISTER_" + appKey;
            }
        }
        if (null == filePath) {
            return null;
        }
        try {
            if (file == null){
                file = new File(filePath);
            }
            file.getParentFile().mkdirs();
            // "rws" makes each write reach the storage device, content and metadata, before the
            // call returns.
            return new RandomAccessFile(file,
                    "rws");
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }


    public final String getString(String key) {
        if (!contains(key)) {
            return null;
        }
        try {
            return json.getString(key);
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }

    public final JsonFilePersister putValue(String key, Object value) {
        if(null == json) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
            if (null == json) {
                return this;
            }
            RandomAccessFile randomAccessFile = openFile();
            if (null == randomAccessFile) {
                return this;
            }
            try {
                // Writes from position 0 over whatever the file held; readUTF later reads back
                // only as many bytes as the length prefix gives. Text whose encoding exceeds 65535
                // bytes makes writeUTF throw, and that error is logged here.
                randomAccessFile.writeUTF(json.toString());
            } catch (Throwable e) {
                logError(e);
            } finally {
                try {
                    randomAccessFile.close();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            logError(e);
        }
        return this;
    }

    private static void logError(Throwable e) {
        CommonUtil.logError("QHA_JSON_PERSISTER", "", e);
        // In strict mode every logged error, including those inside getLong, getString, putValue
        // and the constructor's load, reaches the caller as a RuntimeException.
        if (strictMode) {
            throw new RuntimeException(e);
        }
    }
}
