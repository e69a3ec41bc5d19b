/*
 * Singleton that queues a Runnable on the main looper; each post builds a fresh Handler, and the
 * runnable always runs later, never inline.
 */
package com.wallpaper.app.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public class MainExecutor {

    private static final MainExecutor INSTANCE = new MainExecutor();

    public static MainExecutor get() {
        return INSTANCE;
    }

    public void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
