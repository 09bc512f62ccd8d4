/*
 * Keeps one shared set of executors: two threads for disk work, three for network work, and one
 * that runs tasks on the Android main thread. init() must run before getInstance(), which throws
 * otherwise; later init() calls keep the first instance.
 */
package com.selrodor.live.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Global executor pools for the whole application.
 */
public class AppExecutors {
    private static AppExecutors instance;

    public static AppExecutors getInstance() {
        if (null == instance) {
            throw new RuntimeException("App Executors never called init");
        }

        return instance;
    }

    public static void init() {
        if (null != instance) return;
        instance = new AppExecutors();
    }

    private final Executor networkExecutor;
    private final Executor diskExecutor;
    private final Executor mainExecutor;

    private AppExecutors() {
        // Fixed pools never add threads, so extra tasks wait in a queue until a thread frees up.
        this.diskExecutor = Executors.newFixedThreadPool(2);
        this.networkExecutor = Executors.newFixedThreadPool(3);
        this.mainExecutor = new MainThreadExecutor();
    }

    public Executor getNetworkExecutor() {
        return networkExecutor;
    }

    public Executor getDiskExecutor() {
        return diskExecutor;
    }

    private static final class MainThreadExecutor implements Executor {
        private Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            // Each task is queued on the main looper and runs later, never inline, even when
            // called from the main thread.
            mainHandler.post(command);
        }
    }
}
