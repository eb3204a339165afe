package com.braletor.base;

import com.braletor.base.model.setting.ScreentOrientation;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader screen helpers: window brightness, full screen, orientation, and background bitmaps.
 */
public class Tools {

    /**
     * Sets this window's brightness, level 0-100 (the reader's brightness slider). Level 0 keeps a
     * faint 1% so the screen stays readable. The system brightness setting is not changed.
     */
    public static void setBrightness(Activity activity, int level) {
        if (activity == null) {
            return;
        }
        int clamped = Math.max(1, Math.min(100, level));
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = clamped / 100f;
        window.setAttributes(lp);
    }

    /**
     * Lets the window follow the system brightness again.
     */
    public static void setBrightnessAuto(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(lp);
    }

    /**
     * Hides (true) or shows (false) the status bar over the window.
     */
    public static void setFullScreen(Activity activity, boolean isFullScreen) {
        Window window = activity.getWindow();
        if (isFullScreen) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Applies the reader's stored orientation: 0 follows the sensor, 1 portrait, 2 landscape.
     */
    public static void setScreenOrientation(Activity activity, int orientation) {
        switch (orientation) {
            case ScreentOrientation.SCREEN_ORIENTATION_SENSOR:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ScreentOrientation.SCREEN_ORIENTATION_LANDSCAPE:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Decodes a bitmap from a path inside assets/, or null if it is missing or not an image.
     */
    public static Bitmap createBitmapFormAssets(Context context, String assetPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Decodes a bitmap from a file: an absolute path (e.g. on the sd card), or a path relative to
     * the app's data (files) directory. Null if it is missing or not an image.
     */
    public static Bitmap createBitmapFormSdcardOrData(Context context, String path) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(context.getFilesDir(), path);
        }
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
