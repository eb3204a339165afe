/*
 * Runs a single HandlerThread that schedules shelf syncs and calls back into
 * ShelfDataSyncService's static methods on its own thread. startWork starts the thread, builds a
 * handler on its looper and queues an auto-sync check five minutes later; each check runs a full
 * sync only if eight hours have passed since the saved sync time, then queues itself again fifteen
 * minutes later. doSyncShelfBook queues a single-book sync two minutes out, and stopWork queues a
 * message that drops pending work and quits the looper.
 */
package com.api.content;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.brimeto.base.utils.XMessage;
import com.braletor.app.util.AppSettings;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * 后台同步线程,执行书架同步任务
 * <p>
 */
public class ShelfSyncWorkThread extends HandlerThread {


    private final int MSG_LOAD = -1;
    /**
     * Handled as the shutdown message sent by stopWork.
     */
    private final int MSG_SAVE = -2;

    /**
     * 执行单本书籍同步任务
     */
    private final int MSG_ADD_TASK = 100;
    private final int MSG_AUTO_SYNC = 101;


    /**
     * Set by startWork and cleared by stopWork; doSyncShelfBook queues nothing while it is false.
     */
    private boolean isStarted = false;

    /**
     * Null until startWork; set back to null when the shutdown message runs.
     */
    private Handler mWorkHandler = null;

    public ShelfSyncWorkThread() {
        super("t_shelf_sync_service", 1);
    }

    /**
     * 同步单本书籍更新的服务
     *
     * @param bookId 书籍id
     * @param dirId  书籍的dirId
     */
    public void doSyncShelfBook(String bookId, String dirId) {
        if (!isStarted) {
            return;
        }
        Handler handler = mWorkHandler;
        if (handler == null || !isAlive())
            return;
        Message msg = Message.obtain(null, MSG_ADD_TASK, new String[]{bookId, dirId});
        // 20 * 1000 * 6 = 120000 ms, two minutes; each call queues its own message, so repeated
        // ids are synced repeatedly.
        handler.sendMessageDelayed(msg, 20 * 1000 * 6);
    }

    public void startWork() {
        if (!isStarted) {
            isStarted = true;
            // A thread can be started only once, so start is skipped unless it is NEW; getLooper
            // then waits until the looper exists.
            if (getState() == Thread.State.NEW) start();
            Looper looper = getLooper();
            if (looper != null) {
                mWorkHandler = new SyncWorkHandler(looper, this);
                // 5 * 60 * 1000 = 300000 ms, five minutes after starting.
                mWorkHandler.sendEmptyMessageDelayed(MSG_AUTO_SYNC, 5 * 60 * 1000);
            }
        }
    }

    public void stopWork() {
        if (null != mWorkHandler) {
            mWorkHandler.sendEmptyMessage(MSG_SAVE);
        }
        // Cleared at once, before the shutdown message runs, so new single-book requests are
        // refused straight away.
        isStarted = false;
    }

    private final class SyncWorkHandler extends Handler {

        public SyncWorkHandler(Looper looper, ShelfSyncWorkThread service) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SAVE:
                    try {
                        if (mWorkHandler != null) {
                            // Pending single-book and auto-sync messages are dropped before the
                            // looper quits; quitSafely exists from API 18, older versions use
                            // quit.
                            mWorkHandler.removeCallbacksAndMessages(null);
                        }
                        mWorkHandler = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            quitSafely();
                        } else {
                            quit();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case MSG_ADD_TASK: {
                    String[] bookIds = (String[]) msg.obj;
                    // Index 0 holds the book id and index 1 the dirId, as packed by
                    // doSyncShelfBook.
                    ShelfDataSyncService.syncShelfBookCallBack(bookIds[0], bookIds[1]);
                    break;
                }
                case MSG_AUTO_SYNC:
                    if (mWorkHandler != null) {
                        long lastSyncTime = AppSettings.getInstance().getLastSyncTime();
                        // 8 * 60 * 60 * 1000 = 28800000 ms; with the last sync 7 hours ago nothing
                        // runs and the check repeats in 15 minutes. The sync blocks this thread,
                        // and the time is saved only after it returns.
                        if(System.currentTimeMillis()-lastSyncTime>=8*60*60*1000){
                            ShelfDataSyncService.syncShelfData();
                            AppSettings.getInstance().saveSyncTime();
                            XMessage message = XMessage.obtain();
                            message.what = 257;
                            HermesEventBus.getDefault().post(message);
                            HermesEventBus.getDefault().post(XMessage.obtain(275));
                        }

                        // 15 * 60 * 1000 = 900000 ms; once the shutdown message has nulled the
                        // handler, no further check is queued.
                        mWorkHandler.sendEmptyMessageDelayed(MSG_AUTO_SYNC, 15 * 60 * 1000);
                    }

                    break;
            }
        }
    }

}
