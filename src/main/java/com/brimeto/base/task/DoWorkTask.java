/*
 * An abstract AsyncTask base that takes Object parameters and progress values and returns a
 * Boolean. It stores a context, a tip message, a client flag and a cancelable flag for subclasses.
 * The shorter constructors set cancelable to true and, in the two-argument form, set isClient to
 * false.
 */
package com.brimeto.base.task;

import android.content.Context;
import android.os.AsyncTask;

abstract public class DoWorkTask extends AsyncTask<Object, Object, Boolean>{
    private Context mCtx;
    private boolean mCancelable;
    /**
     * Volatile so that a change made on another thread, such as from a dialog cancel callback, is
     * seen by the worker thread.
     */
    protected volatile boolean cancelled = false;
    private String mTipMsg;
    private boolean mIsClient;
    
    public DoWorkTask(Context context, String tipmsg, boolean isClient, boolean cancelable) {
        mCtx = context;
        mIsClient = isClient;
        mCancelable = cancelable;
        mTipMsg = tipmsg;
    }
    
    
    public DoWorkTask(Context context, String tipmsg) {
        mCtx = context;
        mIsClient = false;
        mCancelable = true;
        mTipMsg = tipmsg;
    }
    
    public DoWorkTask(Context context, String tipmsg, boolean isClient) {
        mCtx = context;
        mIsClient = isClient;
        mCancelable = true;
        mTipMsg = tipmsg;
    }
    
    public Context getContext(){
        return mCtx;
    }

}
