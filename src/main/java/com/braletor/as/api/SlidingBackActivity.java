/*
 * Base activity that wraps its content in a SlidingBackLayout so a slide gesture can close it.
 * onCreate loads the wrapper and registers a listener that calls nightHelper when a slide starts
 * and finishes the activity when the view slides out. The setContentView override inflates
 * subclass layouts into the wrapper. Subclasses can override isBackIntercepted to report the
 * gesture as intercepted.
 */
package com.braletor.as.api;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brimeto.base.activity.BaseActivity;
import com.braletor.as.api.view.SlidingBackLayout;
import com.braletor.read.R;
import com.braletor.ui.XApp;

/**
 * Make the Activity can silde to the end of window to finish the Activity
 */
public class SlidingBackActivity extends BaseActivity {
    private SlidingBackLayout mSlidingLayout;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Calls the superclass version directly, because the override below inflates into
        // mSlidingLayout, which is still null here.
        super.setContentView(R.layout.act_sliding_close_layout);

        mSlidingLayout = (SlidingBackLayout) findViewById(R.id.sliding_layout);
        mSlidingLayout.setSlidingListener(new SlidingBackLayout.SlidingListener() {

            @Override
            public void startSlide() {
                nightHelper.changePreAlpha(0f);
            }

            @Override
            public void slidOut() {
                nightHelper.toLight(false);
                SlidingBackActivity.this.finish();
            }

            @Override
            public boolean isIntercepted() {
                return isBackIntercepted();
            }

        });
    }

    @Override
    public void setContentView(int layoutId) {
        // Subclasses must call this after super.onCreate, since mSlidingLayout is only assigned
        // there.
        LayoutInflater.from(this).inflate(layoutId, mSlidingLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        XApp.getInstance().popActivity(this);
    }

    /**
     * 防止脏数据activity removeAllViews
     * @param isDirty 为 true 时移除 DecorView 的所有子 View
     */
    public void finish(boolean isDirty) {
        // Also calls XApp.popActivity. With isDirty true, it clears every child of the decor view
        // and prints any exception instead of failing.
        super.finish();
        XApp.getInstance().popActivity(this);
        if (isDirty) {
            try {
                ViewGroup v = (ViewGroup) getWindow().getDecorView();
                v.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected boolean isBackIntercepted() {
        return false;
    }
}
