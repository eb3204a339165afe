/*
 * Sets up the shared popup behaviour for the reading menus. It reaches the activity only through a
 * weak reference and builds views from the application context. It wraps any content view in an
 * extra FrameLayout so that findChildView can search it. Every show call runs inside a try block
 * and calls onPopupShown only after the superclass show succeeds; exceptions are printed and
 * swallowed. onDestroy clears the context and empties the wrapper.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.braletor.read.R;
import com.braletor.ui.XWNovelReadActivity;

import java.lang.ref.WeakReference;

public class ReadMenuBasePopupWindow extends PopupWindow {
    protected Context context;
    private FrameLayout mRootView;
    /**
     * Weak, so callers must check get() for null and check isFinishing before using the activity.
     */
    protected WeakReference<XWNovelReadActivity> activityRef;
    public ReadMenuBasePopupWindow(XWNovelReadActivity context) {
        super(context.getApplicationContext());

        activityRef =new WeakReference<>(context);
        // This call is made from the constructor, so an override runs before the subclass's own
        // field initialisers.
        if(shouldAnimate()){
            setAnimationStyle(R.style.bottom_popwin_ani_style);
        }
        this.context = context.getApplicationContext();
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        this.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
    }

    protected boolean shouldAnimate(){
        return true;
    }
    /**
     * Returns null until setContentView has built the wrapper. After onDestroy removes the
     * wrapper's children, lookups find nothing.
     */
    protected View findChildView(int resId){
        if(mRootView != null){
            return mRootView.findViewById(resId);
        }
        return null;
    }

    @Override
    public void setContentView(View contentView) {
        // Each call builds a new wrapper, so only views from the latest content view can be found.
        mRootView = new FrameLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mRootView.setLayoutParams(lp);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        mRootView.addView(contentView, mRootView.getChildCount(), lp2);
        super.setContentView(mRootView);
    }

    @Override
    public void showAsDropDown(View anchor) {
        try{
            super.showAsDropDown(anchor);
            // If the superclass throws, onPopupShown is skipped and the caller gets no exception.
            onPopupShown();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        try{
            super.showAsDropDown(anchor, xoff, yoff);
            onPopupShown();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        try{
            super.showAsDropDown(anchor, xoff, yoff, gravity);
            onPopupShown();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        try{

            super.showAtLocation(parent, gravity, x, y);
            onPopupShown();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void onDestroy(){
        context = null;
        if(mRootView != null){
            mRootView.removeAllViews();
        }
    }
    /**
     * A no-op by default. Subclasses can override it to act after a successful show.
     */
    protected void onPopupShown(){

    }
}
