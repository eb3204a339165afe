package com.swipeitem;

import android.content.Context;

/**
 * Divider for the swipe-to-delete lists: the theme's list divider (android:listDivider) between
 * items, for orientation 0 (horizontal lists) or 1 (vertical lists), as the support library's
 * DividerItemDecoration draws it.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
