package com.lorlalio.foundation.ai.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One fixed pool shared by the whole application. The queue has no bound, so a task is never
 * rejected; it waits until one of the threads is free.
 */
public class ThreadPoolUtils {

    private static final int POOL_SIZE = 10;

    private static final ThreadPoolUtils INSTANCE = new ThreadPoolUtils();

    private final ExecutorService executor;

    private ThreadPoolUtils() {
        AtomicInteger count = new AtomicInteger();
        // Daemon threads, so an idle pool never keeps the JVM alive.
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "ai-task-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), factory);
    }

    public static ThreadPoolUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Queues the task and returns at once; get on the Future waits for its result.
     */
    public <T> Future<T> runTask(Callable<T> task) {
        return executor.submit(task);
    }
}
