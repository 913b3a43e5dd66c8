/*
 * Plain JUnit test of the TaskExecutor singleton: tasks run off the calling thread, and recycle()
 * retires the current instance so that it ignores later tasks while instance() builds a new one.
 */
package com.norvinex.cloudbeanmobile.core;

import org.junit.Test;

import java.util.concurrent.*;

import static org.junit.Assert.*;

public class TaskExecutorTest {

    @Test
    public void runsTasksOnThePoolAndGivesAFreshInstanceAfterRecycle() throws InterruptedException {
        TaskExecutor executor = TaskExecutor.instance();
        assertSame(executor, TaskExecutor.instance());
        Thread caller = Thread.currentThread();
        CountDownLatch ranOnPool = new CountDownLatch(1);
        executor.exec(() -> {
            // Counts down only when the task runs on another thread, so a run on the caller makes
            // the await time out.
            if (Thread.currentThread() != caller) {
                ranOnPool.countDown();
            }
        });
        assertTrue(ranOnPool.await(5, TimeUnit.SECONDS));

        // After recycle the old instance drops tasks, and instance() makes a fresh one.
        TaskExecutor.recycle();
        CountDownLatch ran = new CountDownLatch(1);
        executor.exec(ran::countDown);
        // No run within 200 ms is taken as proof that the old instance dropped the task.
        assertFalse(ran.await(200, TimeUnit.MILLISECONDS));
        assertNotSame(executor, TaskExecutor.instance());
        TaskExecutor.instance().exec(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // Recycles at the end so that no pool instance carries over into other tests.
        TaskExecutor.recycle();
    }
}
