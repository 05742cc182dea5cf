/*
 * Runs tasks like a plain ThreadPoolExecutor and forwards its two per-task hooks to one optional
 * listener. Both hooks run on the worker thread that runs the task.
 */
package com.alterel.xcamera.util2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor that tells a listener before and after each task.
 */
public class CoverExecutor extends ThreadPoolExecutor {

    /**
     * Callbacks arrive on pool threads, so implementations must not touch the UI directly.
     */
    public interface ExecutionListener {
        void beforeExecute(Thread thread, Runnable r);

        /**
         * t is the exception that ended the task, or null; tasks passed to submit keep their
         * exception in the Future, so t stays null for them.
         */
        void afterExecute(Runnable r, Throwable t);
    }

    private ExecutionListener listener;

    public CoverExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                         BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    /**
     * Passing null turns the callbacks off; the base hooks still run.
     */
    public void setExecutionListener(ExecutionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        if (listener != null) {
            listener.beforeExecute(t, r);
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (listener != null) {
            listener.afterExecute(r, t);
        }
    }
}
