/*
 * Abstract base for tab content that pairs a background HandlerThread with a Handler on the main
 * looper. startThreads replaces any existing worker thread with a new one and creates the main
 * handler only once. runOnBackgroundThread and postOnMainThread start the threads lazily before
 * posting. Messages sent to the main handler go to the subclass's handleMessageOnMainThread.
 * stopThreads drops pending background work and quits the worker.
 */
package com.brimeto.base.view;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public abstract class TabIndicateContentView {

    // 用户监听子线程回调
    protected HandlerThread handlerThread;
    public abstract void instantiateItem ();
    public abstract void destroyItem ();
    public abstract View getRootView();
    // 在主线程的地方执行
    private Handler mMainHandler;
    public abstract void onDestroy ();
    protected Handler backgroundHandler;
    protected boolean ready = false;
    /*启动主线程和子线程*/
    protected synchronized void startThreads() {
        // Quit the previous worker first so that repeated starts leave only one looper running.
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }

        // The timestamp suffix gives each restarted worker its own thread name.
        handlerThread = new HandlerThread("tab_get_thread" + System.currentTimeMillis());

        handlerThread.start();

        Looper looper = handlerThread.getLooper();
        if (looper != null) {
            backgroundHandler = new Handler(looper);
        }

        // The main handler survives restarts and stopThreads, so it is built only once.
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    handleMessageOnMainThread(msg);
                }
            };
        }
    }

    /*清除后台任务并停止子线程。*/
    protected synchronized void stopThreads() {
        if (handlerThread != null) {
            // A null token removes every pending runnable and message for this handler.
            backgroundHandler.removeCallbacksAndMessages(null);
            handlerThread.quit();
            // With handlerThread null, the next runOnBackgroundThread call starts a fresh worker.
            handlerThread = null;
        }
    }
    protected abstract void handleMessageOnMainThread(Message msg);
    protected void postOnMainThread(Runnable runnable) {
        // Threads are started only when the main-thread handler has not been made yet.
        if (mMainHandler == null) {
            startThreads();
        }
        if (mMainHandler != null) {
            mMainHandler.post(runnable);
        }
    }
    /* 保证初始化哈*/
    public final synchronized void runOnBackgroundThread(Runnable runnable) {
        // Restarts when either part is missing, for example after stopThreads.
        if (handlerThread == null || backgroundHandler == null) {
            startThreads();
        }
        if (backgroundHandler != null) {
            backgroundHandler.post(runnable);
        }

    }

    public abstract boolean onBackPressed();
}
