package com.qihoo.gamecenter.sdk.common.cloud;

/** A flag that is held while some work runs; waiters are woken by signal() and unlock(). */
public class LoginLock {
    private boolean locked;

    public synchronized boolean isLocked() {
        return locked;
    }

    public synchronized void lock() {
        locked = true;
    }

    public synchronized void unlock() {
        locked = false;
        notifyAll();
    }

    public synchronized void signal() {
        notifyAll();
    }

    /** Blocks the calling (worker) thread while the lock is held. */
    public synchronized void waitForUnlock() {
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void reset() {
        unlock();
    }
}
