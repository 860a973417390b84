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
}
