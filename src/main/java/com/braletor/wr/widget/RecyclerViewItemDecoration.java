/*
 * Draws the dividers in two steps. getItemOffsets reserves mDividerSize pixels under each row
 * except the last. onDraw then paints a rectangle into each reserved gap, across the width inside
 * the list's padding. isLast decides both steps, so gaps and lines always match.
 */
package com.braletor.wr.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Horizontal divider lines between the rows of a vertical list: each row but the last gets a gap
 * of the divider size (in pixels) below it, filled with the divider colour.
 */
public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {
    private static final int DEFAULT_DIVIDER_SIZE = 1;
    private static final int DEFAULT_DIVIDER_COLOR = 0xFFE5E5E5;

    private final int mDividerSize;
    private final Paint mPaint;

    /**
     * Private; callers use the two factories, which fix the colour to the default.
     */
    private RecyclerViewItemDecoration(int dividerSize, int dividerColor) {
        mDividerSize = dividerSize;
        mPaint = new Paint();
        mPaint.setColor(dividerColor);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public static RecyclerViewItemDecoration instanceForDefault() {
        return new RecyclerViewItemDecoration(DEFAULT_DIVIDER_SIZE, DEFAULT_DIVIDER_COLOR);
    }

    public static RecyclerViewItemDecoration instanceForDividerSizeWidthDefaultColor(int dividerSize) {
        return new RecyclerViewItemDecoration(dividerSize, DEFAULT_DIVIDER_COLOR);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last row gets no gap, so no line is drawn under the end of the list.
        if (!isLast(view, parent, state)) {
            outRect.set(0, 0, 0, mDividerSize);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts below the child's bottom margin and follows its translation, so it
            // moves with animated rows; e.g. bottom 120, margin 4, translation 0 and size 1 fill
            // pixels 124 to 125.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + mDividerSize, mPaint);
        }
    }

    private static boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Counts against the adapter's item total, so with 5 items only position 4 is last; a view
        // without a position (NO_POSITION) is never last and keeps its divider.
        return position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1;
    }
}
