/*
 * Hands out three process-wide executors. The single executor runs tasks one at a time in the
 * order they were submitted. The cached pool adds threads as needed and reuses idle ones. The
 * fixed pool holds POOL_SIZE threads.
 */
package com.dralador.tracker.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
    private static final int POOL_SIZE = 5;

    /**
     * Each holder class is loaded on the first call to its getter, so its pool is built only when
     * it is first asked for. Class initialization makes sure that creation happens once.
     */
    private static class SingleExecutorService {
        static ExecutorService executor = Executors.newSingleThreadExecutor();
    }

    public static ExecutorService getSingleExecutor() {
        return SingleExecutorService.executor;
    }

    private static class CachedExecutorService {
        static ExecutorService executor = Executors.newCachedThreadPool();
    }

    public static ExecutorService getCachedExecutor() {
        return CachedExecutorService.executor;
    }

    private static class FixedExecutorService {
        static ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);
    }

    public static ExecutorService getFixedExecutor() {
        return FixedExecutorService.executor;
    }
}
