/*
 * Keeps one fixed thread pool per requested size in a map guarded by its own lock, created on
 * first use; the map is private and nothing here shuts a pool down. A SimpleTask runs
 * doInBackground on a pool thread and posts onSuccess with the result to the main looper. Any
 * Throwable from doInBackground is only logged, so onSuccess is skipped and the caller hears
 * nothing of the failure.
 */
package com.dralador.virtuallauncher.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task on a fixed pool of the given size (one shared pool per size) and hands its result
 * to onSuccess on the main thread.
 */
public class ThreadUtils {

    private static final Map<Integer, ExecutorService> FIXED_POOLS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public abstract static class SimpleTask<T> implements Runnable {
        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        @Override
        public void run() {
            try {
                final T result = doInBackground();
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(result);
                    }
                });
            } catch (Throwable t) {
                Log.e("ThreadUtils", "task failed", t);
            }
        }
    }

    public static <T> void executeByFixed(int size, SimpleTask<T> task) {
        ExecutorService pool;
        // The lock makes the lookup and insert one step, so two callers asking for the same size
        // share a single pool.
        synchronized (FIXED_POOLS) {
            pool = FIXED_POOLS.get(size);
            if (pool == null) {
                pool = Executors.newFixedThreadPool(size);
                FIXED_POOLS.put(size, pool);
            }
        }
        pool.execute(task);
    }
}
