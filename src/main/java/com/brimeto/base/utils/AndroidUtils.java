package com.brimeto.base.utils;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/**
 * Process, network, screen and notification helpers.
 */
public class AndroidUtils {
    /**
     * Id and channel of the notification-bar shortcut that opens the app (settings screen switch).
     */
    private static final int APP_NOTIFICATION_ID = 0x1001;
    private static final String APP_NOTIFICATION_CHANNEL = "app_shortcut";

    /**
     * True when this is the app's main process (named like the package), not one of its
     * ":"-suffixed service processes.
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return false;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static float dip2px(Context context, int dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Height of the system status bar in pixels, 0 if the system does not report one.
     */
    public static int getStatusHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Hides the soft keyboard shown for the window that holds the view.
     */
    public static void hideInputMothed(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows an ongoing notification with the app's name; tapping it opens the app as the launcher
     * does. From API 26 on it goes to its own low-importance channel.
     */
    public static void addNotification(Context context) {
        Context appContext = context.getApplicationContext();
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        ApplicationInfo appInfo = appContext.getApplicationInfo();
        CharSequence appName = appInfo.loadLabel(appContext.getPackageManager());
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(APP_NOTIFICATION_CHANNEL, appName,
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        if (launch == null) {
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, APP_NOTIFICATION_ID, launch, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, APP_NOTIFICATION_CHANNEL)
                .setSmallIcon(appInfo.icon != 0 ? appInfo.icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(appName)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        nm.notify(APP_NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes the notification that addNotification shows.
     */
    public static void removeNotifaction(Context context) {
        NotificationManager nm = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(APP_NOTIFICATION_ID);
        }
    }
}
