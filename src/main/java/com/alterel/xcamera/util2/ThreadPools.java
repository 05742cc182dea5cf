/*
 * Provides one shared executor that creates threads on demand. It has zero core threads, an
 * unbounded maximum, and a SynchronousQueue that holds no tasks. Each submission either hands off
 * to an idle thread or starts a new one, and idle threads exit after 30 seconds. Threads are named
 * pool-N-thread-M, are non-daemon, and run at a fixed priority.
 */
package com.alterel.xcamera.util2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

    /**
     * MIN_PRIORITY + 2 is 3. That is inside the valid range 1..10, so the factory keeps it.
     */
    private static ExecutorService pool =
            new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                    30L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    new NamedThreadFactory(Thread.MIN_PRIORITY + 2),
                    new ThreadPoolExecutor.DiscardOldestPolicy());

    public static ExecutorService getPool() {
        return pool;
    }

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so each factory created in the process gets its own pool number.
         */
        private static final AtomicInteger poolCount = new AtomicInteger(1);
        /**
         * Kept per factory and starts at 1, so the first thread is pool-N-thread-1.
         */
        private final AtomicInteger threadCount = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;
        private final int priority;

        NamedThreadFactory(int priority) {
            // A priority outside 1..10 falls back to NORM_PRIORITY.
            this.priority = (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY
                    ? priority : Thread.NORM_PRIORITY);

            SecurityManager mgr = System.getSecurityManager();
            group = (mgr != null)
                    ? mgr.getThreadGroup()
                    : Thread.currentThread().getThreadGroup();

            namePrefix = "pool-" +
                    poolCount.getAndIncrement() +
                    "-thread-";
        }

        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the choice to the VM.
            Thread t = new Thread(group, r,
                    namePrefix + threadCount.getAndIncrement(),
                    0L);
            // A new thread inherits daemon status from its creator, so this makes sure the thread
            // is non-daemon.
            if (t.isDaemon())
                t.setDaemon(false);

            t.setPriority(priority);
            return t;
        }
    }

}
