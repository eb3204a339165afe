/*
 * Logs Fresco load times for a drawee view: the listener records the uptime at submit and logs the
 * elapsed milliseconds when the final image arrives or the load fails.
 */
package com.galnozo.instrumentation;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * A SimpleDraweeView that times its image loads: the listener from getListener, set on the view's
 * controller, logs how long each request took from submit to the final image or the failure.
 */
public class InstrumentedDraweeView extends SimpleDraweeView {
    private static final String TAG = "InstrumentedDraweeView";

    private final ControllerListener<ImageInfo> mListener = new BaseControllerListener<ImageInfo>() {
        // One field serves every request, so a timing runs from the latest onSubmit; a new submit
        // before the previous one finishes resets it.
        private long mSubmitTime;

        @Override
        public void onSubmit(String id, Object callerContext) {
            // Uptime does not jump when the wall clock is changed, so differences stay true
            // durations.
            mSubmitTime = SystemClock.uptimeMillis();
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            Log.d(TAG, "image " + id + " loaded in " + (SystemClock.uptimeMillis() - mSubmitTime) + " ms");
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            Log.d(TAG, "image " + id + " failed after " + (SystemClock.uptimeMillis() - mSubmitTime) + " ms", throwable);
        }
    };

    public InstrumentedDraweeView(Context context) {
        super(context);
    }

    public InstrumentedDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view never attaches this listener itself; nothing is logged until a caller hands it to
     * the controller it builds.
     */
    public ControllerListener<ImageInfo> getListener() {
        return mListener;
    }
}
