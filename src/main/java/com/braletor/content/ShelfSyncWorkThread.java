/*
 * Runs shelf sync work on a background HandlerThread through its own Handler. startWork starts the
 * thread once and schedules an auto-sync check five minutes later, which then reschedules itself
 * every 15 minutes. doSyncShelfBook queues a single-book sync two minutes ahead, and stopWork
 * queues a message that drops pending work and quits the looper. The handler reaches
 * ShelfDataSyncService only through its static methods and keeps its timestamps in AppSettings.
 */
package com.braletor.content;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.api.bb.BookModelParser;
import com.api.client.APIUtil;
import com.api.content.ParserModel;
import com.api.exception.NetErrorException;
import com.brimeto.base.utils.XMessage;
import com.braletor.app.util.AppSettings;
import com.braletor.ui.XApp;

import java.util.List;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class ShelfSyncWorkThread extends HandlerThread {

    private final int MSG_LOAD = -1;
    private final int MSG_SAVE = -2;
    private final int MSG_ADD_TASK = 100;

    private final int MSG_AUTO_SYNC = 101;

    /**
     * Gates doSyncShelfBook; stopWork clears it at once, while the quit message is still waiting
     * in the queue.
     */
    private boolean isStarted = false;

    private Handler mWorkHandler = null;

    public ShelfSyncWorkThread() {
        super("t_shelf_sync_service", 1);
    }

    /**
     * Requests are dropped silently unless the worker is started, has a handler and is alive; 120
     * * 1000 ms delays each fetch by two minutes.
     */
    public void doSyncShelfBook(String bookId, String dirId) {
        if (!isStarted) {
            return;
        }

        Handler handler = mWorkHandler;
        if (handler == null) {
            return;
        }

        if (!isAlive()) {
            return;
        }

        Message msg = Message.obtain(null, MSG_ADD_TASK, new String[] { bookId,
                dirId });
        handler.sendMessageDelayed(msg, 120 * 1000);
    }

    /**
     * getLooper waits until the started thread has prepared its looper and returns null if the
     * thread has already finished, so a quit worker gets no handler; 300000 ms puts the first
     * auto-sync check five minutes out.
     */
    public void startWork() {
        if (isStarted == false) {
            isStarted = true;
            if (getState() == Thread.State.NEW) start();
            Looper looper = getLooper();
            if (looper != null) {
                mWorkHandler = new SyncWorkHandler(looper, this);
                mWorkHandler.sendEmptyMessageDelayed(MSG_AUTO_SYNC, 300000);
            }
        }
    }

    public void stopWork() {
        if (mWorkHandler != null) {
            mWorkHandler.sendEmptyMessage(MSG_SAVE);
        }
        isStarted = false;
    }

    private final class SyncWorkHandler extends Handler {

        public SyncWorkHandler(Looper looper, ShelfSyncWorkThread t) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // obj is the two-element array built in doSyncShelfBook; the fetch runs on this
            // thread, off the caller's thread.
            case MSG_ADD_TASK: {
                String bookId = ((String[]) msg.obj)[0];
                String dirId = ((String[]) msg.obj)[1];
                ShelfDataSyncService.syncShelfBookCallBack(bookId, dirId);
                break;
            }
            // Removing all callbacks cancels the next auto-sync tick and any queued book syncs;
            // quitSafely on API 18 and later lets messages already due finish, while quit drops
            // them.
            case MSG_SAVE:
                try {
                    if (mWorkHandler != null)
                        mWorkHandler.removeCallbacksAndMessages(null);
                    mWorkHandler = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        ShelfSyncWorkThread.this.quitSafely();
                    } else
                        ShelfSyncWorkThread.this.quit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MSG_AUTO_SYNC:
                // After MSG_SAVE has cleared mWorkHandler, this check keeps the tick from
                // rescheduling itself.
                if (mWorkHandler != null) {
                    long lastSyncTime = AppSettings.getInstance()
                            .getLastSyncTime();
                    // 8 hours auto sync
                    if (System.currentTimeMillis() - lastSyncTime >= 8 * 3600 * 1000) {
                        // The sync time is saved after syncShelfData returns even if some fetches
                        // failed, because those exceptions are caught inside it.
                        ShelfDataSyncService.syncShelfData();
                        AppSettings.getInstance().saveSyncTime();
                        XMessage msg2 = XMessage.obtain();
                        msg2.what = 257;
                        HermesEventBus.getDefault().post(msg2);
                    }

                    long lastParseSyncTime = AppSettings.getInstance()
                            .getSaveParserModelSyncTime();
                    // 45 * 60 * 1000 = 2,700,000 ms; a null or empty parser list leaves the model
                    // and its sync time unchanged, so the next tick retries.
                    if (System.currentTimeMillis() - lastParseSyncTime >= 45 * 60 * 1000) {
                        try {
                            List<BookModelParser> parsers = APIUtil
                                    .getAllParser();
                            ParserModel model = new ParserModel();
                            if (parsers != null && !parsers.isEmpty()) {
                                for (BookModelParser parser : parsers) {
                                    // A later parser with the same srcType overwrites an earlier
                                    // one in the map.
                                    model.parserMap.put(parser.srcType, parser);
                                }
                                XApp.getInstance().setParserModel(model);
                                AppSettings.getInstance()
                                        .saveParserModel(model);

                                AppSettings.getInstance()
                                        .saveParserModelSyncTime(
                                                System.currentTimeMillis());
                            }
                        } catch (NetErrorException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reschedules every 15 minutes (900,000 ms) whether or not either sync ran on
                    // this tick.
                    mWorkHandler.sendEmptyMessageDelayed(MSG_AUTO_SYNC, 15 * 60
                            * 1000);
                }
                break;
            }
        }
    }
}
