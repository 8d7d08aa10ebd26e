/*
 * Holds one cached thread pool, created when the class loads, that every caller of getExecutor
 * shares for background work.
 */
package com.elmevan.exsd.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared background executor.
 */
public class ThreadPool {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorService getExecutor() {
        return executor;
    }
}
