/*
 * A layout that lets the user drag its content to the right to leave the screen, using
 * ViewDragHelper. Any child can be captured and moved horizontally between 0 and the layout's
 * width. On release it settles back to 0 or all the way out. computeScroll drives the settle
 * animation and calls the listener's slidOut when a slide-out finishes. Dragging only happens
 * while it is enabled, a listener is set and that listener does not veto through isIntercepted. A
 * vertical move of 10px from the touch-down point cancels the drag.
 */
package com.braletor.as.api.view;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeto.base.utils.AndroidUtils;

public class SlidingBackLayout extends LinearLayout {
    /**
     * 1.0 leaves ViewDragHelper's default touch slop unchanged.
     */
    private static final float TOUCH_SLOP_SENSITIVITY = 1.f;
    private static final String TAG = "SlidingBackLayout";
    private ViewDragHelper mDragHelper;
    /**
     * Layout width, set in onSizeChanged. It is both the drag limit and the fully-out position.
     */
    private int mDragRange;
    private SlidingListener mListener;
    /**
     * Set when a release settles the child out. computeScroll consumes it after settling so
     * slidOut fires once.
     */
    private boolean mToFinish;
    private boolean mSlidEnabled = true;

    public SlidingBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public SlidingBackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SlidingBackLayout(Context context) {
        this(context, null, 0);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A helper dropped on detach is rebuilt when the view attaches again.
        if (mDragHelper == null) {
            init();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The listener is cleared too, so setSlidingListener must be called again after
        // reattaching, or dragging stays off.
        mDragHelper = null;
        mListener = null;
    }

    public void setSlidEnabled(boolean enabled) {
        mSlidEnabled = enabled;
    }

    private void init() {
        mToFinish = false;
        mDragHelper = ViewDragHelper.create(this, TOUCH_SLOP_SENSITIVITY, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                mToFinish = false;
                AndroidUtils.hideInputMothed(getContext(), SlidingBackLayout.this);
                if (mListener != null) {
                    mListener.startSlide();
                }
                return true;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return mDragRange;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);

            }


            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                final int leftBound = 0;
                final int rightBound = mDragRange;
                // Keeps left within 0 to the width. For width 1080, -30 becomes 0 and 1200 becomes
                // 1080.
                final int newLeft = Math.min(Math.max(left, leftBound), rightBound);
                return newLeft;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);
                // A release slower than 1000 px/s left of the midpoint snaps back; anything else
                // slides out. For width 1080: left 500 at 300 px/s returns, left 600 slides out,
                // and left 100 at 1500 px/s also slides out. A leftward fling has negative
                // velocity, so it counts as slow.
                if (xvel < 1000 && releasedChild.getLeft() < mDragRange * 0.5) {
                    mToFinish = false;
                    mDragHelper.settleCapturedViewAt(0, 0);
                    invalidate();
                } else {
                    mToFinish = true;
                    mDragHelper.settleCapturedViewAt(mDragRange, 0);
                    invalidate();
                }
            }

            @Override
            public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                super.onEdgeDragStarted(edgeFlags, pointerId);
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Top is locked to 0, so the child only ever moves sideways.
                return 0;
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return 0;
            }
        });

    }

    @Override
    public void computeScroll() {

        // continueSettling advances the animation one step. invalidate schedules another frame
        // until it ends, then a pending slide-out notifies the listener once.
        if (mDragHelper.continueSettling(true)) {
            invalidate();
        } else if (mToFinish&&mListener!=null) {
            mToFinish = false;
            mListener.slidOut();
        }
    }

    /**
     * Raw Y of the last down, up or cancel. It is the baseline for the vertical cancel check.
     */
    private float moveY = 0;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                moveY = ev.getRawY();
                break;
            case MotionEvent.ACTION_DOWN:
                moveY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 纵向移动超过阈值时放弃横向滑动
                if (Math.abs(moveY-ev.getRawY())>=10){
                    // cancel resets the helper so a capture in progress stops. Returning false
                    // leaves the gesture with the children.
                    mDragHelper.cancel();
                    return false;
                }
                break;
        }
        // When sliding is not allowed, or the helper throws, the layout does not intercept and
        // children keep the events.
        if(mSlidEnabled&&mListener!=null&&!mListener.isIntercepted()) {
            try {
                return mDragHelper.shouldInterceptTouchEvent(ev);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }


    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mSlidEnabled&&mListener!=null&&!mListener.isIntercepted()) {
            try {
                mDragHelper.processTouchEvent(event);
            }catch (Exception e){
                e.printStackTrace();
            }
            // While sliding is allowed, every event is consumed, even if the helper threw.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refreshed on each size change, so the drag range follows the current width.
        mDragRange = getMeasuredWidth();
    }

    public void setSlidingListener(SlidingListener listener) {
        mListener = listener;
    }

    /**
     * startSlide fires on capture and slidOut after a full slide-out settles. isIntercepted is
     * asked on every intercept and touch event; returning true disables dragging.
     */
    public static interface SlidingListener {
        public void startSlide();

        public void slidOut();

        public boolean isIntercepted();
    }
}
