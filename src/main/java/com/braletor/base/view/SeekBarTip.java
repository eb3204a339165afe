/*
 * Custom view that draws one line of tip text, centred at startX plus twice the font size, in a
 * fixed colour. The 12-unit font size is multiplied by the display density, and the view asks for
 * three font sizes of width and one of height.
 */
package com.braletor.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SeekBarTip extends View {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String tip = "";
    private int startX = 0;
    private float fontSize = 12;
    private int fontColor = 0xff93fbff;

    public SeekBarTip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initialisers, including scale = 1.0f below, run before this body, so the density
        // set here is kept.
        scale = getContext().getResources().getDisplayMetrics().density;
        fontSize *= scale;
    }

    private float scale = 1.0f;

    public void setData(String tip, int startX) {
        this.tip = tip;
        this.startX = startX;
        // postInvalidate queues a redraw and may be called off the UI thread.
        postInvalidate();
    }

    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Example: density 2 gives a 24 px font and a desired 72 by 24 px; resolveSize still obeys
        // the parent's limits.
        final int widthDesired = (int) (3*fontSize);
        final int heightDesired = (int) fontSize;
        setMeasuredDimension(
                resolveSize(widthDesired, widthMeasureSpec),
                resolveSize(heightDesired, heightMeasureSpec)
        );
    }


    protected void onDraw(Canvas canvas) {
        if (tip != null) {
            mPaint.setTextSize(fontSize);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setColor(fontColor);
            // The text's baseline sits fontSize pixels from the top.
            canvas.drawText(tip, startX + fontSize*2, fontSize, mPaint);
        }
    }
}
