/*
 * Gives a named lock that serializes work across threads, through a ReentrantLock per path kept in
 * a static map, and across processes, through an OS lock on the file's channel. lock and tryLock
 * both take the in-process guard first and the file lock second, and unlock releases them in
 * reverse order. Each FileLock object owns its own RandomAccessFile, which is opened on first use
 * and closed by close.
 */
package com.qihoo.sdk.report.storage;

import android.content.Context;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock shared by the threads and processes of the app: a lock on a file under GlobalConfig.getLockFile,
 * taken after an in-process lock on the same path (FileChannel locks are per process). Never throws.
 */
public final class FileLock {
    /**
     * Holds one ReentrantLock per path, shared by every FileLock on that path in this process.
     * Entries are never removed from the map.
     */
    private static final Map<String, ReentrantLock> GUARDS = new HashMap<String, ReentrantLock>();

    private final String path;
    private final ReentrantLock guard;
    private RandomAccessFile file;
    private java.nio.channels.FileLock fileLock;

    private FileLock(String path) {
        this.path = path;
        // Synchronizing on the map makes two threads that open the same path at once receive the
        // same guard.
        synchronized (GUARDS) {
            ReentrantLock lock = GUARDS.get(path);
            if (lock == null) {
                lock = new ReentrantLock();
                GUARDS.put(path, lock);
            }
            this.guard = lock;
        }
    }

    public static String resolveLockPath(Context context, String name) {
        return GlobalConfig.getLockFile(context, name);
    }

    public static FileLock open(String path) {
        return new FileLock(path);
    }

    public static FileLock open(Context context, String name) {
        return open(resolveLockPath(context, name));
    }

    public static FileLock obtain(Context context, String name) {
        return open(context, name);
    }

    public static FileLock acquire(Context context, String name) {
        return open(context, name);
    }

    private FileChannel channel() throws Exception {
        if (file == null) {
            // Mode rw creates the file when it is missing. The file stays open across lock calls
            // until close runs.
            file = new RandomAccessFile(path, "rw");
        }
        return file.getChannel();
    }

    /** Waits for the lock. */
    public void lock() {
        // The guard must come first. If a second thread of this process asked the channel for a
        // lock this process already holds, it would get OverlappingFileLockException instead of
        // waiting.
        guard.lock();
        try {
            fileLock = channel().lock();
        } catch (Throwable t) {
            CommonUtil.logError("FileLock", "lock " + path, t);
        }
    }

    /** Takes the lock when it is free: true when this object holds it now. */
    public boolean tryLock() {
        if (!guard.tryLock()) {
            return false;
        }
        try {
            fileLock = channel().tryLock();
        } catch (Throwable t) {
            CommonUtil.logError("FileLock", "tryLock " + path, t);
        }
        // A null fileLock means another process holds the file or opening it failed. The guard is
        // given back so that this thread does not keep half a lock.
        if (fileLock == null) {
            guard.unlock();
            return false;
        }
        return true;
    }

    public boolean isLocked() {
        return tryLock();
    }

    public void unlock() {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
        } catch (Throwable t) {
            CommonUtil.logError("FileLock", "unlock " + path, t);
        }
        fileLock = null;
        // Checking ownership lets unlock run when no lock is held, or run twice, without
        // IllegalMonitorStateException.
        if (guard.isHeldByCurrentThread()) {
            guard.unlock();
        }
    }

    public void release() {
        unlock();
    }

    public void close() {
        // Closing the file also closes its channel, which releases any file lock, but the guard is
        // left untouched, so unlock should come first.
        CommonUtil.closeQuietly(file);
        file = null;
    }
}
