/*
 * A tap runs the action through the click listener. A long press starts repeatTask, which runs the
 * action and reposts itself until touch up, cancel or detaching stops it.
 */
package com.milevia.xw.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A stepper button ("A+", "A-"): a tap runs its action once, and holding it runs the action again
 * every REPEAT_INTERVAL ms until it is let go.
 */
public class FontSizeButton extends TextView {

    private static final long REPEAT_INTERVAL = 120;

    private Runnable doAction;
    private boolean repeating;

    private final Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // Checking repeating means a run already queued when stopRepeat is called does
            // nothing.
            if (repeating && doAction != null) {
                doAction.run();
                postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    public FontSizeButton(Context context) {
        super(context);
        init();
    }

    public FontSizeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doAction != null) {
                    doAction.run();
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so lifting the finger afterwards does
                // not also fire the click. With 120 ms steps, holding one second past the long
                // press runs the action nine times (at 0, 120, ... 960 ms).
                repeating = true;
                post(repeatTask);
                return true;
            }
        });
    }

    /**
     * The step this button makes.
     */
    public void setDoAction(Runnable action) {
        this.doAction = action;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Stops before passing the event on; super still handles the pressed state and the click.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stopRepeat();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching drops the queued repeat, so it cannot keep running on a view that is off the
        // screen.
        stopRepeat();
        super.onDetachedFromWindow();
    }

    private void stopRepeat() {
        repeating = false;
        removeCallbacks(repeatTask);
    }
}
