package com.brimeto.base.vtablayout;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Tab of a vertical tab layout: the checked tab is shown selected, and a badge count above 0
 * shows at its top right.
 */
public class QTabView extends TabView {

    /**
     * The icon TabAdapter.getIcon supplies for a position. No code builds one yet, so it carries
     * nothing.
     */
    public static class TabIcon {
    }

    /**
     * The title TabAdapter.getTitle supplies for a position. No code builds one yet, so it carries
     * nothing.
     */
    public static class TabTitle {
    }

    private final TextView mBadgeView;
    private boolean mChecked;

    public QTabView(Context context) {
        super(context);
        mBadgeView = new TextView(context);
        mBadgeView.setVisibility(GONE);
        addView(mBadgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
    }

    @Override
    public QTabView setBadge(int badgeNum) {
        if (badgeNum > 0) {
            mBadgeView.setText(String.valueOf(badgeNum));
            mBadgeView.setVisibility(VISIBLE);
        } else {
            mBadgeView.setVisibility(GONE);
        }
        return this;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        setSelected(checked);
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
