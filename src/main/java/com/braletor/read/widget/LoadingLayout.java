/*
 * Loading overlay: both constructors inflate a layout holding a tip text, setMessage changes that
 * text, and show and hide toggle the whole view.
 */
package com.braletor.read.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.braletor.read.R;

public class LoadingLayout extends FrameLayout {

    /**
     * Looked up once in init, so setMessage relies on the inflated layout containing txt_tip.
     */
    private TextView mTxtTip;

    public LoadingLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public LoadingLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setMessage(String msg) {
        mTxtTip.setText(msg);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.common_load_layout, this);
        mTxtTip = (TextView) findViewById(R.id.txt_tip);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the hidden overlay takes no space in its parent.
        setVisibility(GONE);
    }

}
