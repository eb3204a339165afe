/*
 * GridView that consumes drag gestures so its content cannot be scrolled by touch.
 */
package com.braletor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class MyGridView extends GridView {
    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_MOVE is consumed. Down and up events still reach super, so taps and item
        // clicks keep working while a drag never scrolls the grid.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {

            //The grid view does not move , to block the event processing
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
