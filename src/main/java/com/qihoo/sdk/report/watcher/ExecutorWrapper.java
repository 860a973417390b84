/*
 * Wraps an ExecutorService or ScheduledExecutorService so that each task is registered with a
 * TickMonitor when it is handed over, then reported to it as it starts and ends. With a null
 * monitor the service is returned unwrapped. submit and invokeAll come from
 * AbstractExecutorService: they build a NamedFuture through newTaskFor and then reach execute, so
 * they are watched too and named by the caller's task, not by the future. Lifecycle calls pass
 * straight to the delegate.
 */
package com.qihoo.sdk.report.watcher;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Executors that hand each task to a TickMonitor when queued, started and ended.
 */
final class ExecutorWrapper {

    static ExecutorService wrapExecutor(ExecutorService service, TickMonitor monitor) {
        return monitor == null ? service : new Wrapped(service, monitor);
    }

    static ScheduledExecutorService wrapScheduledExecutor(ScheduledExecutorService service, TickMonitor monitor) {
        return monitor == null ? service : new WrappedScheduled(service, monitor);
    }

    /**
     * Registration happens here on the caller's thread, so the Target's enqueue time and caller
     * stack belong to the caller. The returned runnable reports begin and end from the worker
     * thread.
     */
    static Runnable watch(final TickMonitor monitor, final Runnable task, boolean periodic) {
        // Unwrapping a NamedFuture gives the Target the class name of the submitted task instead
        // of NamedFuture.
        final TickMonitor.Target target = monitor.register(task instanceof NamedFuture ? ((NamedFuture) task).task : task, periodic);
        return new Runnable() {
            @Override
            public void run() {
                monitor.begin(target);
                try {
                    task.run();
                } finally {
                    monitor.end(target);
                }
            }
        };
    }

    /** The FutureTask of submit(), named by the task it runs. */
    static final class NamedFuture<T> extends FutureTask<T> {
        final Object task;

        NamedFuture(Callable<T> callable, Object task) {
            super(callable);
            this.task = task;
        }
    }

    static class Wrapped extends AbstractExecutorService {
        final ExecutorService delegate;
        final TickMonitor monitor;

        Wrapped(ExecutorService delegate, TickMonitor monitor) {
            this.delegate = delegate;
            this.monitor = monitor;
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable task, T value) {
            // Executors.callable adapts the runnable into a callable that returns value. The raw
            // runnable is kept only for naming.
            return new NamedFuture<T>(Executors.callable(task, value), task);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Callable<T> task) {
            return new NamedFuture<T>(task, task);
        }

        @Override
        public void execute(Runnable command) {
            // submit also arrives here with its NamedFuture, so every task that is not scheduled
            // passes through this one watch.
            delegate.execute(watch(monitor, command, false));
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return delegate.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }
    }

    static final class WrappedScheduled extends Wrapped implements ScheduledExecutorService {
        private final ScheduledExecutorService scheduled;

        WrappedScheduled(ScheduledExecutorService delegate, TickMonitor monitor) {
            super(delegate, monitor);
            this.scheduled = delegate;
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            // A one-shot runnable is watched with periodic false, so its end is reported as
            // stopping.
            return scheduled.schedule(watch(monitor, command, false), delay, unit);
        }

        @Override
        public <V> ScheduledFuture<V> schedule(final Callable<V> callable, long delay, TimeUnit unit) {
            // Callables need their own wrapper because watch accepts only runnables. The same
            // register, begin and end steps apply, with the Target named by the callable's class.
            final TickMonitor.Target target = monitor.register(callable, false);
            return scheduled.schedule(new Callable<V>() {
                @Override
                public V call() throws Exception {
                    monitor.begin(target);
                    try {
                        return callable.call();
                    } finally {
                        monitor.end(target);
                    }
                }
            }, delay, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            // periodic true makes the end of each run be reported as a reset instead of stopping.
            // The single Target registered here is reused by every run.
            return scheduled.scheduleAtFixedRate(watch(monitor, command, true), initialDelay, period, unit);
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
            return scheduled.scheduleWithFixedDelay(watch(monitor, command, true), initialDelay, delay, unit);
        }
    }
}
