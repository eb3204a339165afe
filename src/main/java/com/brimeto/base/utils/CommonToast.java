package com.brimeto.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.braletor.ui.XApp;

/**
 * Static toast helpers. A call from a worker thread (network and Bmob callbacks) is posted to the
 * main thread, since a Toast needs a Looper. Toasts use the application context, so they outlive
 * the screen that asked for them.
 */
public class CommonToast {
    private static Handler sMainHandler;

    public static void showToast(String msg) {
        show(XApp.getInstance(), msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, CharSequence msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * @param isLong true shows the toast for the long duration
     */
    public static void showToast(Context context, CharSequence msg, boolean isLong) {
        show(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static void showToastForLongTime(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(Context context, final CharSequence msg, final int duration) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, duration).show();
            return;
        }
        synchronized (CommonToast.class) {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, duration).show();
            }
        });
    }
}
