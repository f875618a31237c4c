/*
 * Runs tasks on a fixed set of daemon threads, so they never keep the process alive. Without fifo
 * the queue's offer puts each waiting task at the head, making it the next to run. The static
 * counter gives each thread a unique name across all pools.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed number of daemon threads. Queued tasks run first-in first-out when fifo is true, else
 * the most recently queued task runs next.
 */
public class ThreadPool implements Executor {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final ThreadPoolExecutor executor;

    public ThreadPool(int poolSize, boolean fifo) {
        BlockingQueue<Runnable> queue = fifo ? new LinkedBlockingDeque<Runnable>()
                : new LinkedBlockingDeque<Runnable>() {
                    // ThreadPoolExecutor queues through offer when all threads are busy, so this
                    // override is what makes the order last-in first-out.
                    @Override public boolean offer(Runnable task) {
                        return offerFirst(task);
                    }
                };
        // Core and maximum sizes are equal, so the pool never grows or shrinks; a poolSize below 1
        // makes ThreadPoolExecutor throw IllegalArgumentException.
        executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, queue, runnable -> {
            Thread thread = new Thread(runnable, "ThreadPool-" + COUNT.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override public void execute(Runnable command) {
        executor.execute(command);
    }
}
