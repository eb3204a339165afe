/*
 * Measures how long a book takes to open. startOpen keeps the start time in a static field, and
 * endOpen shows the difference as a long toast posted to the main thread, but only while sIsShow
 * is true.
 */
package com.braletor.app.util;

import android.os.Handler;
import android.os.Looper;

import com.braletor.ui.XApp;

/**
 * 打开书籍时间统计
 */
public class OpenBookTimeUtil {

    private static long startTime; //记录加载的开始时间
    private static Handler sHandler;

    private static boolean sIsShow = false;

    /**
     * 开始加载
     */
    public static void startOpen(long startTime) {
        OpenBookTimeUtil.startTime = startTime;
    }

    /**
     * 结束加载
     */
    public static void endOpen(long endTime) {
        // Example: a start of 1000 and an end of 1250 show 共使用 250 毫秒.
        toast(endTime - startTime);
    }

    private static void toast(final long ms) {
        if (sIsShow) {
            if (sHandler == null) {
                sHandler = new Handler(Looper.getMainLooper());
            }

            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToastForLongTime(XApp.getInstance(), "共使用 " + ms + " 毫秒");
                }
            });
        }
    }

}
