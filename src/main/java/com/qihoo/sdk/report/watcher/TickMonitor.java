/*
 * Tracks tasks through register, begin and end, which ExecutorWrapper calls, and keeps the tasks
 * that have started but not ended in a running list. A Trigger calls tick, which measures each
 * running task's elapsed uptime, takes its thread's current stack, and offers the event to every
 * listener whose shouldProcess accepts it. Listeners also hear of each registration, start and
 * end. Both lists are copy-on-write, so tick can iterate while workers begin and end tasks on
 * other threads.
 */
package com.qihoo.sdk.report.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the tasks of the executors ExecutorWrapper wraps: on every tick of its trigger, each running task
 * is shown to the listeners as a TickEvent.
 */
public final class TickMonitor {

    public interface TickListener {
        boolean shouldProcess(TickEvent event);

        void process(TickEvent event);

        void onTargetStopping(TickEvent event);

        void onTargetStarted(TickEvent event);

        void onTargetRegistered(TickEvent event);

        void onTargetReset(TickEvent event);
    }

    /** One task: named by its class. */
    public static final class Target {
        public final String name;
        final boolean periodic;
        /**
         * Field initializers run inside register, so enqueueTime and callerStack describe the
         * thread that handed the task over.
         */
        final long enqueueTime = System.currentTimeMillis();
        final StackTraceElement[] callerStack = new Throwable().getStackTrace();
        /**
         * startTime is wall-clock time for reporting. startUptime uses uptimeMillis, so elapsed
         * times are not affected by wall-clock changes, though deep sleep is not counted.
         */
        long startTime;
        long startUptime;
        Thread thread;

        Target(Object task, boolean periodic) {
            this.name = task.getClass().getName();
            this.periodic = periodic;
        }

        @Override
        public String toString() {
            Thread t = thread;
            return name + (t != null ? " on " + t.getName() : "");
        }
    }

    public abstract class Trigger {
        public abstract void start();
    }

    /** Ticks once a second on the main looper. */
    public final class DebugTrigger extends Trigger {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void start() {
            // Each run posts itself again, so ticks keep coming one second apart on the main
            // thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tick();
                    handler.postDelayed(this, 1000L);
                }
            }, 1000L);
        }
    }

    /** Ticks on the system's minute tick (ACTION_TIME_TICK). */
    public final class ContextTrigger extends Trigger {
        private final Context context;

        public ContextTrigger(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void start() {
            // ACTION_TIME_TICK is delivered once a minute, so running tasks are sampled at minute
            // granularity, with tick running on the main thread inside onReceive.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    tick();
                }
            }, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    public Trigger trigger;
    public final List<TickListener> listeners = new CopyOnWriteArrayList<TickListener>();
    private final List<Target> running = new CopyOnWriteArrayList<Target>();

    Target register(Object task, boolean periodic) {
        Target target = new Target(task, periodic);
        for (TickListener l : listeners) {
            // Registration events carry tickTime 0 and no stack.
            l.onTargetRegistered(new TickEvent(target, 0L, null));
        }
        return target;
    }

    void begin(Target target) {
        target.thread = Thread.currentThread();
        target.startTime = System.currentTimeMillis();
        target.startUptime = SystemClock.uptimeMillis();
        // A Target joins the running list only once its task starts, so tick never samples tasks
        // that are still queued.
        running.add(target);
        for (TickListener l : listeners) {
            l.onTargetStarted(new TickEvent(target, 0L, null));
        }
    }

    void end(Target target) {
        running.remove(target);
        // The elapsed time is taken before thread is cleared. For example, begin at uptime 5000
        // and end at 7500 gives tickTime 2500.
        TickEvent event = new TickEvent(target, SystemClock.uptimeMillis() - target.startUptime, null);
        target.thread = null;
        for (TickListener l : listeners) {
            // A periodic task reaches onTargetReset after each run; a one-shot task reaches
            // onTargetStopping.
            if (target.periodic) {
                l.onTargetReset(event);
            } else {
                l.onTargetStopping(event);
            }
        }
    }

    void tick() {
        long now = SystemClock.uptimeMillis();
        for (Target target : running) {
            // thread is read once into a local because end may clear it on the worker thread in
            // the meantime. A null thread gives a null stack.
            Thread t = target.thread;
            // With now at 12000 and startUptime at 10000, the event's tickTime is 2000.
            TickEvent event = new TickEvent(target, now - target.startUptime, t != null ? t.getStackTrace() : null);
            for (TickListener l : listeners) {
                if (l.shouldProcess(event)) {
                    l.process(event);
                }
            }
        }
    }
}
