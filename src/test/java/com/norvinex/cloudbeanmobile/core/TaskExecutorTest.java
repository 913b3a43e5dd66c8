package com.norvinex.cloudbeanmobile.core;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TaskExecutorTest {

    @Test
    public void runsTasksOnThePoolAndGivesAFreshInstanceAfterRecycle() throws InterruptedException {
        TaskExecutor executor = TaskExecutor.instance();
        assertSame(executor, TaskExecutor.instance());
        final Thread caller = Thread.currentThread();
        final CountDownLatch ran = new CountDownLatch(1);
        final boolean[] onPool = {false};
        executor.exec(new Runnable() {
            @Override
            public void run() {
                onPool[0] = Thread.currentThread() != caller;
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(onPool[0]);

        TaskExecutor.recycle();
        final CountDownLatch dropped = new CountDownLatch(1);
        executor.exec(new Runnable() {
            @Override
            public void run() {
                dropped.countDown();
            }
        });
        assertFalse(dropped.await(200, TimeUnit.MILLISECONDS));
        TaskExecutor fresh = TaskExecutor.instance();
        assertNotSame(executor, fresh);
        fresh.exec(new Runnable() {
            @Override
            public void run() {
                dropped.countDown();
            }
        });
        assertTrue(dropped.await(5, TimeUnit.SECONDS));
        TaskExecutor.recycle();
    }
}
