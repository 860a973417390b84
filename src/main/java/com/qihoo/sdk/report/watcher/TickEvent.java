package com.qihoo.sdk.report.watcher;

/**
 * A snapshot of one task of a watched executor: when it was queued and started (wall clock), how long it
 * has run at this tick (ms), and the stacks of its caller and of its thread.
 */
public final class TickEvent {
    public final long enqueueTime;
    public final long startTime;
    public final long tickTime;
    public final StackTraceElement[] callerStack;
    public final StackTraceElement[] tickStack;
    private final TickMonitor.Target target;

    TickEvent(TickMonitor.Target target, long tickTime, StackTraceElement[] tickStack) {
        this.target = target;
        this.enqueueTime = target.enqueueTime;
        this.startTime = target.startTime;
        this.callerStack = target.callerStack;
        this.tickTime = tickTime;
        this.tickStack = tickStack;
    }

    public TickMonitor.Target getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return target + " enqueueTime=" + enqueueTime + " startTime=" + startTime + " tickTime=" + tickTime;
    }
}
