/*
 * A lazily created singleton that runs AsyncTasks on its own fixed pool of 8 threads. Every pool
 * thread is named "aync_task" and runs at normal priority. execute ignores a null task. stopWork
 * shuts the pool down and clears the singleton, so the next getInstance builds a new pool.
 */
package com.brimeto.base.task;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsyncTaskUtil {

    private static AsyncTaskUtil sInstance;

    public static synchronized AsyncTaskUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AsyncTaskUtil();
        }
        return sInstance;
    }

    private ExecutorService mService;

    private AsyncTaskUtil() {
        mService = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setName("aync_task");
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        });
    }


    public <T> void execute(AsyncTask task, T... datas) {
        if (task != null) {
            task.executeOnExecutor(mService, datas);
        }
    }


    public void stopWork() {
        if (mService != null) {
            if (!(mService.isShutdown() || mService.isTerminated())) {
                mService.shutdownNow();
            }
        }
        mService = null;
        // Clearing the singleton lets a later getInstance start over with a new pool.
        sInstance = null;
    }
}
