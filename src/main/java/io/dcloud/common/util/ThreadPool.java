/*
 * One shared cached pool: each task runs at once on an idle or new thread, so tasks are never
 * queued behind one another.
 */
package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static final ThreadPool sInstance = new ThreadPool();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static ThreadPool self() {
        return sInstance;
    }

    public void addThreadTask(Runnable task) {
        mExecutor.execute(task);
    }
}
