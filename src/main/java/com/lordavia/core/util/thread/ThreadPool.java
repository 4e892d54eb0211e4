/*
 * One process-wide Executor, built when the class loads, that passes every task to a cached pool.
 */
package com.lordavia.core.util.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one shared background pool.
 */
public class ThreadPool implements Executor {

    private static final ThreadPool instance = new ThreadPool();

    /**
     * Starts threads on demand and reuses idle ones, with no cap on how many run.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPool getInstance() {
        return instance;
    }

    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
