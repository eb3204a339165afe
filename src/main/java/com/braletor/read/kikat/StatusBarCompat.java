package com.braletor.read.kikat;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.brimeto.base.utils.AndroidUtils;

/**
 * Colours the status bar: on API 21+ through the window, on API 19-20 (KitKat) by making the
 * status bar translucent and laying a coloured view under it. Below API 19 nothing changes.
 * Calling it again on the same activity only changes the colour.
 */
public class StatusBarCompat {
    private static final String STATUS_VIEW_TAG = "status_bar_compat_view";

    /**
     * Colours the status bar with the theme's colorPrimaryDark.
     */
    public static void compat(Activity activity) {
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorPrimaryDark});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        compat(activity, color);
    }

    public static void compat(Activity activity, int statusColor) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        } else if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            View statusView = content.findViewWithTag(STATUS_VIEW_TAG);
            if (statusView == null) {
                // The layout makes room for the bar, and the coloured view fills that room.
                if (content.getChildCount() > 0) {
                    content.getChildAt(0).setFitsSystemWindows(true);
                }
                statusView = new View(activity);
                statusView.setTag(STATUS_VIEW_TAG);
                content.addView(statusView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        AndroidUtils.getStatusHeight(activity)));
            }
            statusView.setBackgroundColor(statusColor);
        }
    }
}
