package com.xtime.wr;

import java.lang.ref.WeakReference;

/**
 * A Runnable that holds its owner (an activity or a view) weakly, so a task posted with a delay
 * does not keep a closed screen alive. run() gets the owner from getWRObj(), which is null once the
 * owner has been collected.
 */
public abstract class WRRunnable<T> implements Runnable {
    private final WeakReference<T> mWRObj;

    public WRRunnable(T obj) {
        mWRObj = new WeakReference<T>(obj);
    }

    public T getWRObj() {
        return mWRObj.get();
    }
}
