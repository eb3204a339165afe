/*
 * A FrameLayout whose only content is the empty-state layout, inflated as its child by both
 * constructors so XML and code creation give the same view.
 */
package com.braletor.read.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.braletor.read.R;

public class EmptyViewLayout extends FrameLayout {

    public EmptyViewLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public EmptyViewLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Passing this as root attaches the inflated views directly as children.
        LayoutInflater.from(context).inflate(R.layout.ft_empty_layout, this);
    }

}
