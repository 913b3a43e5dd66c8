/*
 * Runs posted Runnables on one lazily created, shared thread pool sized to the processor count;
 * recycle shuts the pool down so the next instance() call builds a new one.
 */
package com.norvinex.cloudbeanmobile.core;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Task queue executor with thread pool
 */
public class TaskExecutor {
    private static TaskExecutor instance;
    private ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingDeque<>();

    private TaskExecutor() {
        int coreCount = Runtime.getRuntime().availableProcessors();
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue instead of adding threads; the two-second keep-alive affects only threads beyond
        // the core.
        executor = new ThreadPoolExecutor(coreCount, coreCount, 2, TimeUnit.SECONDS, taskQueue);
    }

    /**
     * Instance
     * @return singleton instance
     */
    public static TaskExecutor instance() {
        if (instance == null) instance = new TaskExecutor();
        return instance;
    }

    /**
     * Recycle resources
     */
    public static void recycle() {
        if (instance != null) {
            if (instance.executor != null) {
                instance.executor.shutdown();
                instance.executor = null;
            }

            if (instance.taskQueue != null) {
                instance.taskQueue.clear();
                instance.taskQueue = null;
            }

            instance = null;
        }
    }

    /**
     * Post task
     * @param task Task to be run
     */
    public void exec(Runnable task) {
        // After recycle the executor is null, so tasks posted through a reference kept from before
        // are silently dropped.
        if (executor != null) {
            executor.execute(task);
        }
    }

}
