// Stand-in for the pull-to-refresh library's PullToRefreshScrollView, which no registry serves:
// the code only finds it in its layout, so it is a plain ScrollView.
package com.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends ScrollView {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
