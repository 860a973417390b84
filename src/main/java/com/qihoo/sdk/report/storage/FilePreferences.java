/*
 * Provides a SharedPreferences whose values live in memory and are saved as one JSON object in a
 * file under the app cache directory, with one shared instance per name. Creating an instance
 * starts a background thread that reads and parses the file into the in-memory map while holding
 * loadLock, then sets loaded and wakes any waiters. Every getter and edit() takes loadLock and
 * waits until that load has finished. Editors collect pending changes privately; commit, which
 * apply also uses, merges them into the shared map under loadLock and rewrites the whole file.
 */
package com.qihoo.sdk.report.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.GuardedBy;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

@SuppressWarnings("all")
public final class FilePreferences implements SharedPreferences {

    /**
     * Stored as the value for each registered listener, so the WeakHashMap serves as a set that
     * holds its listeners weakly.
     */
    private static final Object PRESENT = new Object();

    private File file;

    private static final Object sInstancesLock = new Object();

    /**
     * Maps a preference name to its instance; it is created on first use and only touched under
     * sInstancesLock, so all callers asking for one name share one object and one data map.
     */
    private static Map sInstances;

    public static SharedPreferences getInstance(Context context, String name) {
        synchronized (sInstancesLock) {
            // fall back to the default name when none is given
            String prefName = TextUtils.isEmpty(name) ? "qdas_sp_data" : name;
            if (sInstances == null)
                sInstances = new HashMap();
            // Lookup uses the name after the fallback, so null and "" both resolve to the same
            // "qdas_sp_data" instance.
            SharedPreferences pref = (SharedPreferences) sInstances.get(prefName);
            if (pref == null) {
                pref = new FilePreferences(context, prefName);
                sInstances.put(prefName, pref);
            }
            return pref;
        }
    }

    private final Object loadLock = new Object();
    private volatile boolean loaded = false;
    private final WeakHashMap mListeners = new WeakHashMap();

    private FilePreferences(Context context, String fileName) {
        if (context == null) return;
        // The file path is cacheDir/qhcache/<name>, with the name used as the file name as given.
        file = new File(context.getCacheDir() + File.separator + "qhcache" + File.separator + fileName);
        loaded = false;
        data = new HashMap();

        synchronized (loadLock) {
            loaded = false;
        }

        // The loader holds loadLock for the whole read, so a getter called meanwhile blocks on the
        // monitor or in awaitLoaded until the load ends.
        Thread loader = new Thread("QHSharedPreferencesImpl-load") {
            public final void run() {
                synchronized (loadLock) {
                    if (loaded) {
                        return;
                    }
                    FileInputStream fi = null;
                    Map map;
                    try {
                        // Creating the directory and an empty file on first use means the read
                        // below yields an empty string and so an empty map.
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        fi = new FileInputStream(file);

                        int len = -1;
                        byte[] buf = new byte[1024];
                        // Copies the file in 1 KB chunks until read reports end of stream.
                        while ((len = fi.read(buf)) > 0) {
                            bos.write(buf, 0, len);
                        }

                        byte[] data = bos.toByteArray();
                        bos.close();
                        bos = null;

                        // Decodes with the platform default charset, the same one writeToFile uses
                        // when it encodes.
                        String value = new String(data);
                        map = new HashMap();
                        // Replaces the constructor's empty map before parsing; if parsing fails
                        // partway, the keys read so far remain.
                        FilePreferences.this.data = map;

                        if (!TextUtils.isEmpty(value)) {
                            JSONObject json = new JSONObject(value);
                            Iterator i = json.keys();
                            while (i.hasNext()) {
                                String key = (String) i.next();
                                Object v = json.get(key);
                                // org.json returns small whole numbers as Integer, so a long saved
                                // as 7 comes back as Integer 7; getLong and getFloat cope with
                                // that.
                                if (v instanceof String || v instanceof Integer || v instanceof Boolean
                                        || v instanceof Float || v instanceof Long) {
                                    FilePreferences.this.data.put(key, v);
                                } else if (v instanceof Double) {
                                    // org.json reads a stored float back as a Double, a string set as a JSONArray
                                    FilePreferences.this.data.put(key, ((Double) v).floatValue());
                                } else if (v instanceof org.json.JSONArray) {
                                    Set set = new HashSet();
                                    for (int n = 0; n < ((org.json.JSONArray) v).length(); n++) {
                                        set.add(((org.json.JSONArray) v).getString(n));
                                    }
                                    FilePreferences.this.data.put(key, set);
                                } else {
                                    FilePreferences.this.data.put(key, (String) v);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any I/O or JSON failure is only logged; the instance then serves
                        // whatever the map holds.
                        CommonUtil.logError("QHSharedPreferencesImpl", "", e);
                    } finally {
                        CommonUtil.closeQuietly(fi);
                        // Done in finally so waiting readers are released even after a failed
                        // load.
                        loaded = true;
                        loadLock.notifyAll();
                    }
                }
            }
        };
        loader.start();
    }

    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (loadLock) {
            mListeners.put(listener, FilePreferences.PRESENT);
        }
    }

    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (loadLock) {
            mListeners.remove(listener);
        }
    }

    /**
     * Must be called while holding loadLock, since wait needs the monitor; wait releases it so the
     * loader can run. The loop rechecks the flag after every wake, and interrupts are swallowed,
     * so it only returns once loaded is true.
     */
    private void awaitLoaded() {
        while (!loaded) {
            try {
                CommonUtil.logDebug("QHSharedPreferencesImpl", "is not loaded is waiting");
                loadLock.wait();
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    public final Map getAll() {
        synchronized (loadLock) {
            awaitLoaded();
            // A shallow copy: callers may change the returned map, but stored sets are the same
            // objects.
            return new HashMap(FilePreferences.this.data);
        }
    }

    public final String getString(String key, String defValue) {
        synchronized (loadLock) {
            awaitLoaded();
            // A key that holds a value of another type makes this cast throw ClassCastException;
            // the same holds for the other typed getters.
            String v = (String) FilePreferences.this.data.get(key);
            return v != null ? v : defValue;
        }
    }

    public final Set getStringSet(String key, Set defValues) {
        synchronized (loadLock) {
            awaitLoaded();
            Set v = (Set) FilePreferences.this.data.get(key);
            // Returns the stored set itself rather than a copy.
            return v != null ? v : defValues;
        }
    }

    public final int getInt(String key, int defValue) {
        synchronized (loadLock) {
            awaitLoaded();
            Integer v = (Integer) FilePreferences.this.data.get(key);
            return v != null ? v : defValue;
        }
    }

    public final long getLong(String key, long defValue) {
        synchronized (loadLock) {
            awaitLoaded();
            Long v = null;
            Object vObject = FilePreferences.this.data.get(key);
            // Widens an Integer, which is what a reloaded small long becomes; e.g. putLong("t",
            // 7), reload, getLong("t", 0) gives 7.
            if (vObject instanceof Integer) {
                v = new Long(((Integer) FilePreferences.this.data.get(key)).intValue());
            } else {
                v = (Long) FilePreferences.this.data.get(key);
            }
            return v != null ? v : defValue;
        }
    }

    public final float getFloat(String key, float defValue) {
        synchronized (loadLock) {
            awaitLoaded();
            Number v = (Number) FilePreferences.this.data.get(key); // a whole float is read back as an Integer
            return v != null ? v.floatValue() : defValue;
        }
    }

    public final boolean getBoolean(String key, boolean defValue) {
        synchronized (loadLock) {
            awaitLoaded();
            Boolean v = (Boolean) FilePreferences.this.data.get(key);
            return v != null ? v : defValue;
        }
    }

    public final boolean contains(String key) {
        synchronized (loadLock) {
            awaitLoaded();
            return FilePreferences.this.data.containsKey(key);
        }
    }

    public final Editor edit() {
        synchronized (loadLock) {
            // Waiting here means a later commit merges into the loaded map, not the empty one set
            // in the constructor.
            awaitLoaded();
        }
        return new EditorImpl();
    }

    /**
     * Each editor buffers its own changes in mModified; nothing reaches the shared map or the file
     * until commit.
     */
    public final class EditorImpl implements Editor {
        private final Object mEditorLock = new Object();

        @GuardedBy("mEditorLock")
        private final Map mModified = new HashMap();

        @SuppressWarnings("all")
        @GuardedBy("mEditorLock")
        private boolean mClear = false;

        public final Editor putString(String key, String value) {
            synchronized (mEditorLock) {
                mModified.put(key, value);
                return this;
            }
        }

        public final Editor putStringSet(String key, Set values) {
            synchronized (mEditorLock) {
                // Copying keeps later changes to the caller's set out of the pending value; a null
                // set is later treated as a removal.
                Set newValues = values == null ? null : new HashSet(values);
                mModified.put(key, newValues);
                return this;
            }
        }

        public final Editor putInt(String key, int value) {
            synchronized (mEditorLock) {
                mModified.put(key, value);
                return this;
            }
        }

        public final Editor putLong(String key, long value) {
            synchronized (mEditorLock) {
                mModified.put(key, value);
                return this;
            }
        }

        public final Editor putFloat(String key, float value) {
            synchronized (mEditorLock) {
                mModified.put(key, value);
                return this;
            }
        }

        public final Editor putBoolean(String key, boolean value) {
            synchronized (mEditorLock) {
                mModified.put(key, value);
                return this;
            }
        }

        public final Editor remove(String key) {
            synchronized (mEditorLock) {
                // the editor itself marks a removed key
                mModified.put(key, this);
                return this;
            }
        }

        public final Editor clear() {
            synchronized (mEditorLock) {
                // The clear is applied before the pending puts in commit, so clear().putInt("a",
                // 1).commit() leaves only "a".
                mClear = true;
                return this;
            }
        }

        public final void apply() {
            // as commit: the edit is in memory (and in the file) when apply returns, so a read right after it sees it
            commit();
        }

        public final boolean commit() {
            // The shared map is changed in place, so readers see the result as soon as writeToFile
            // releases loadLock.
            Map updated = FilePreferences.this.data;
            return writeToFile(updated);
        }

        private boolean writeToFile(Map updated) {
            synchronized (loadLock) {
                boolean result = false;
                FileOutputStream fo = null;

                try {
                    // Clearing first keeps puts from this same editor, then resets the flag so a
                    // reused editor does not clear again.
                    if (mClear) {
                        if (!updated.isEmpty()) {
                            updated.clear();
                        }
                        mClear = false;
                    }

                    Iterator itor = mModified.entrySet().iterator();

                    while (itor.hasNext()) {
                        Map.Entry entry = (Map.Entry) itor.next();
                        String k = (String) entry.getKey();
                        Object v = entry.getValue();
                        // A removal marker or a null value deletes the key, and is skipped when
                        // the key is absent.
                        if ((v == this) || (v == null)) {
                            if (!updated.containsKey(k)) {
                                continue;
                            }
                            updated.remove(k);
                        } else if (updated.containsKey(k)) {
                            Object existingValue = updated.get(k);
                            // Puts only when the stored value differs; either way the map ends up
                            // holding v for k.
                            if ((existingValue == null) || (!existingValue.equals(v))) {
                                updated.put(k, v);
                            }
                        } else {
                            updated.put(k, v);
                        }
                    }

                    // Emptying the pending changes lets the same editor be reused without
                    // replaying them.
                    mModified.clear();

                    // The whole map is serialized and the file truncated and rewritten on every
                    // commit, so the file always mirrors memory after a successful write.
                    JSONObject json = new JSONObject(updated);
                    fo = new FileOutputStream(file, false);
                    fo.write(json.toString().getBytes());
                    fo.flush();
                    result = true;
                } catch (Exception e) {
                    // a failed write reports false
                } finally {
                    CommonUtil.closeQuietly(fo);
                }
                // True only after the write and flush succeed; the in-memory changes made above
                // stay even when the write fails.
                return result;
            }
        }
    }

    /**
     * Shared by the loader, the getters and every editor; it is replaced once by the loader and
     * read or changed under loadLock after that.
     */
    @SuppressWarnings("all")
    private Map data;

}
