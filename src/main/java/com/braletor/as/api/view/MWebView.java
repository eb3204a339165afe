/*
 * A WebView that shrinks its own height when the soft keyboard covers the point the user last
 * touched, and restores full height once the keyboard closes. initForSoftInput registers a global
 * layout listener and captures the layout params, so it must be called once the view has layout
 * params. After that, every layout pass of the current foremost activity runs possiblyResize.
 * onTouchEvent stores the raw Y of each finger release, and possiblyResize compares that point
 * with the visible window frame.
 */
package com.braletor.as.api.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.brimeto.base.utils.AndroidUtils;
import com.braletor.ui.XApp;

public class MWebView extends WebView {

    /**
     * Raw screen Y of the last ACTION_UP. possiblyResize keeps this point visible above the
     * keyboard.
     */
    private int mFouceTop = 0;
    private ViewGroup.LayoutParams mLayoutParams;
    /**
     * Visible height seen on the last pass. Resizing only runs when this changes.
     */
    private int mUsableHeightPrevious;

    public MWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MWebView(Context context) {
        super(context);
    }

    public void initForSoftInput() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Only the foremost activity's web view reacts, so views in background activities
                // keep their size.
                if (XApp.getInstance().getLastAcitivty() == getContext()) {
                    possiblyResize();
                }
            }
        });
        // possiblyResize writes its height into this same params object, so this call needs layout
        // params to exist already.
        mLayoutParams = getLayoutParams();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mFouceTop = (int) event.getRawY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is still handled by WebView, but returning false reports it unhandled, so the
        // activity also receives it.
        super.onKeyDown(keyCode, event);
        return false;
    }

    private long mLastVisible = 0;
    private boolean mProcessing = false;

    public void possiblyResize() {
        // Re-entry guard: a nested call made during a pass returns at once.
        if (mProcessing) {
            return;
        }
        mProcessing = true;

        //get the current visible rect to this view
        Rect r = new Rect();
        this.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        if (usableHeightNow != mUsableHeightPrevious) {
            int totalHeight = this.getRootView().getMeasuredHeight();
            int heightDifference = totalHeight - usableHeightNow;
            // The keyboard counts as shown when more than a quarter of the root height is hidden.
            // For example, root 1920 and visible 1000 give a difference of 920, which is more than
            // 480.
            if (heightDifference > (totalHeight / 4)) {
                long curr = System.currentTimeMillis();
                // Shrinking is skipped within 500 ms of the previous shown pass. mLastVisible is
                // updated even when the pass is skipped.
                if (curr - mLastVisible > 500) {
                    if (mFouceTop >= r.bottom) {
                        int value = mFouceTop - (r.bottom - (int) AndroidUtils.dip2px(getContext(), 20));
                        mLayoutParams.height = getMeasuredHeight() - value - AndroidUtils.getStatusHeight(getContext());
                        requestLayout();
                        scrollBy(0, value);
                    }
                }
                mLastVisible = curr;
            } else {
                // -1 is MATCH_PARENT, which restores full height once the keyboard is gone.
                mLayoutParams.height = -1;
                requestLayout();
            }
            mUsableHeightPrevious = usableHeightNow;
        }
        mProcessing = false;
    }

}
