/*
 * Keeps a small key-value store as one JSON object held in memory and mirrored to a file named
 * after the app key. The singleton loads the file once when built, and reads come from the
 * in-memory object, except in debug mode, where each lookup reloads the file first. Every put
 * rewrites the whole object to the file as one length-prefixed UTF string.
 */
package com.qihoo.sdk.report.persist;

import android.content.Context;

import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.FileStore;
import com.qihoo.sdk.report.storage.GlobalConfig;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;

public final class JsonPersister {
    /**
     * Built in the static initializer before debug can be set, so the constructor calls
     * load(false).
     */
    private static JsonPersister instance = new JsonPersister();
    protected JSONObject data;
    protected File file;
    protected String filePath;

    protected static boolean debug;

    public static JsonPersister getInstance() {
        return instance;
    }

    private JsonPersister() {
        load(debug);
        if (data == null) {
            data = new JSONObject();
        }
    }

    private RandomAccessFile openFile() {
        // The path is resolved once and cached; while the context or app key is missing it stays
        // null, and loads and writes are skipped.
        if (filePath == null) {
            Context c = GlobalConfig.getApplicationContext();
            String appkey = CommonUtil.loadAppKey(c);
            if (c != null && appkey != null) {
                filePath = FileStore.getBasePath(c) + "QHA_JSON_PERSISTER_" + appkey;
            }
        }
        if (filePath == null) {
            return null;
        }

        RandomAccessFile file;
        try {
            if (this.file == null) {
                this.file = new File(filePath);
            }
            this.file.getParentFile().mkdirs();
            // Mode "rws" pushes each write, content and metadata, to storage before returning;
            // callers must close the handle.
            file = new RandomAccessFile(this.file, "rws");
        } catch (Throwable t) {
            logError(t);
            return null;
        }

        return file;
    }

    private void load(boolean ignoreNotExists) {
        RandomAccessFile file = openFile();
        if (file == null) {
            return;
        }

        String json = null;
        try {
            // 空文件时保留当前数据
            if (file.length() <= 0) {
                return;
            }
            // readUTF reads a two-byte length and then that many bytes, so leftover bytes from an
            // older, longer write are ignored.
            json = file.readUTF();
        } catch (Throwable t) {
            logError(t);
        } finally {
            try {
                file.close();
            } catch (Throwable t) {
            }
        }

        if (json != null && json.length() > 0) {
            try {
                data = new JSONObject(json);
            } catch (Throwable t) {
                logError(t);
            }
        } else {
            // In debug mode an empty or unreadable file clears the data; otherwise the in-memory
            // values are kept.
            if (ignoreNotExists) {
                data = null;
            }
        }
        if (data == null) {
            data = new JSONObject();
        }
    }

    private boolean contains(String key) {
        // Debug mode rereads the file on each lookup, so results match the file rather than the
        // cached object.
        if (debug) {
            load(debug);
        }

        if (data != null && data.has(key)) {
            return true;
        }
        return false;
    }

    public final String getString(String key) {
        if (!contains(key)) {
            return null;
        }

        try {
            return data.getString(key);
        } catch (Throwable t) {
            logError(t);
        }
        return null;
    }

    public final Long getLong(String key) {
        if (!contains(key)) {
            return null;
        }

        try {
            return data.getLong(key);
        } catch (Throwable t) {
            logError(t);
        }
        return null;
    }

    public final JsonPersister put(String key, Object value) {
        if (data == null) {
            data = new JSONObject();
        }
        try {
            data.put(key, value);
            if (data == null) {
                return this;
            }
            RandomAccessFile file = openFile();
            if (file == null) {
                return this;
            }
            try {
                // A new handle starts at offset 0, so this overwrites the file from the start;
                // writeUTF rejects encodings over 65535 bytes, and that error is logged.
                file.writeUTF(data.toString());
            } catch (Throwable t) {
                logError(t);
            } finally {
                try {
                    file.close();
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
            logError(t);
        }

        return this;
    }

    private static void logError(Throwable t) {
        CommonUtil.logError("QHA_JSON_PERSISTER", "", t);
        // With debug set, each logged error also reaches the caller as a RuntimeException.
        if (debug) {
            throw new RuntimeException(t);
        }
    }
}
