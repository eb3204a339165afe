/*
 * Abstract FrameLayout tab cell that subclasses must make Checkable, with a setBadge that returns
 * a TabView.
 */
package com.brimeto.base.vtablayout;

import android.content.Context;
import android.widget.Checkable;
import android.widget.FrameLayout;

public abstract class TabView extends FrameLayout implements Checkable {
    public TabView(Context context) {
        super(context);
    }
    public abstract TabView setBadge(int bandge);
}
