/*
 * Turns pages by sliding one page over another: the moving page is drawn on top of a still page
 * and casts a 15 px shadow at its edge. Touch calls set posX, and onUp hands over to a worker
 * thread that drives a Scroller to a full width or back to 0, repainting through the callback and
 * calling finish at the end. posX is shared between those threads and onDraw. animToken lets a
 * newer drag or flip stop an older worker, and animLock runs workers one at a time.
 */
package com.braletor.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.widget.Scroller;

import com.milevia.base.view.BookView;

/**
 * OverLap平移翻页
 *
 */
public class OverlapFlipPage extends FlipPage {
    private volatile float posX = 0;
    private float startPosX = 0;
    /**
     * Generation counter for workers: each one captures its value and leaves its loop once the
     * value changes.
     */
    private volatile int animToken = 0;
    /**
     * Serializes workers, so a new turn waits until the previous worker has left its loop.
     */
    private final Object animLock = new Object();
    private float flipPageMaxX = 0;
    protected int animDuration = 1000;

    private int fontColor;
    private Paint paint;

    private static final GradientDrawable edgeRLShadowDrawable = new GradientDrawable(
            GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0x11000000, 0});

    public OverlapFlipPage(Context context, int pageIndex, int fontColor, int width, int height) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.context = context;
        this.pageIndex = pageIndex;
        this.fontColor = fontColor;

        this.screenWidth = width;
        this.screenHeight = height;

        // The release threshold is a tenth of the width by integer division, 108 px for a 1080 px
        // screen.
        flipPageMaxX = width / 10;
        scroller = new Scroller(context);
    }

    @Override
    public void setScreenSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;

        flipPageMaxX = width / 10;
    }

    @Override
    public void setFlipNextPage(boolean nextPage) {
        this.flipNextPage = nextPage;
    }

    @Override
    public void onDown(float x, float y) {
        isScrolling = false;
        isAnimating = false;
        // Bumps the token so a running worker stops before the new drag resets posX.
        animToken++;
        posX = 0;
        this.startPosX = x;
        callBack.callBackRepaint();
    }

    @Override
    public void onScroll(float touchX, float touchY) {
        isScrolling = true;
        // Clamped to one sign: forward turns keep posX at or below 0, backward turns at or above
        // 0.
        posX = touchX - startPosX;

        if (flipNextPage) {
            // Home>>Back
            if (posX > 0) {
                posX = 0;
            }
        } else {
            // Back>>Home
            if (posX < 0) {
                posX = 0;
            }
        }

        callBack.callBackRepaint();
    }

    @Override
    public void onUp(float upX, float upY) {
        isAnimating = true;

        // Drags shorter than the threshold are undone through backPage and a return to 0; longer
        // drags, or a release without scrolling, complete the turn.
        if (isScrolling && Math.abs(posX) < flipPageMaxX) {
            isScrolling = false;
            callBack.backPage();

            autoFlipBackPage();
        } else {
            autoFlipNextPage();
        }
    }

    @Override
    public void stopAnimation() {
        isAnimating = false;
        animToken++;
    }

    @Override
    public void autoFlipNextPage() {
        final int token = ++animToken;
        Runnable autoFlip = new Runnable() {

            @Override
            public void run() {
                synchronized (animLock) {
                    try {
                        int endPosX;
                        if (flipNextPage)
                            endPosX = -screenWidth;
                        else
                            endPosX = screenWidth;
                        scroller.abortAnimation();
                        scroller.startScroll((int) posX, 0, endPosX, 0, animDuration);
                        // Pins the end at minus or plus the width, no matter where the drag
                        // stopped.
                        scroller.setFinalX(endPosX);
                        // The loop ends when the scroll completes, the turn is stopped, or a newer
                        // token appears.
                        while (isAnimating && token == animToken && scroller.computeScrollOffset()) {
                            posX = scroller.getCurrX();
                            callBack.callBackRepaint();
                            Thread.sleep(1);
                        }
                        scroller.abortAnimation();
                        // Only a worker that is still current reports finish, so a cancelled turn
                        // leaves the state to the worker that replaced it.
                        if (isAnimating && token == animToken) {
                            isAnimating = false;
                            callBack.finish();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(autoFlip).start();
    }

    @Override
    public void autoFlipBackPage() {
        // Same scheme as the forward turn, but the scroll ends at 0.
        final int token = ++animToken;
        Runnable autoFlip = new Runnable() {

            @Override
            public void run() {
                synchronized (animLock) {
                    try {
                        scroller.abortAnimation();
                        scroller.startScroll((int) posX, 0, 0, 0, animDuration);
                        scroller.setFinalX(0);
                        while (isAnimating && token == animToken && scroller.computeScrollOffset()) {
                            scroller.computeScrollOffset();
                            posX = scroller.getCurrX();
                            callBack.callBackRepaint();
                            Thread.sleep(1);
                        }
                        scroller.abortAnimation();
                        if (isAnimating && token == animToken) {
                            isAnimating = false;
                            callBack.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(autoFlip).start();
    }

    @Override
    public void onDraw(Canvas canvas, Bitmap shadowBackPageData, Bitmap shadowNextPageData) {
        // At rest, the next page is drawn whole with a shadow strip at the left edge.
        if (!isAnimating && !isScrolling) {
            canvas.drawBitmap(shadowNextPageData, 0, 0, null);
            drawEdge(canvas, 0);
        } else {
            float posX = this.posX;
            if (flipNextPage) {
                // Forward: the next page stays still and is revealed to the right of the outgoing
                // page's right edge. With width 1080 and posX -300, the revealed area is 780–1080,
                // the outgoing page spans -300–780, and the shadow falls at 780–795.
                canvas.save();
                canvas.clipRect(screenWidth + posX, 0, screenWidth, screenHeight);
                canvas.drawBitmap(shadowNextPageData, 0, 0, null);
                canvas.restore();

                canvas.drawBitmap(shadowBackPageData, posX, 0, null);
                // The shadow is skipped once 15 px or less of the outgoing page remain on screen.
                if (screenWidth + posX > (0 + 15)) {
                    drawEdge(canvas, (int) (posX + screenWidth));
                }
            } else {
                // Backward: the current page stays still to the right of posX while the incoming
                // page slides over it from the left, with its right edge at posX.
                canvas.save();
                canvas.clipRect(posX, 0, screenWidth, screenHeight);
                canvas.drawBitmap(shadowBackPageData, 0, 0, null);
                canvas.restore();

                canvas.drawBitmap(shadowNextPageData, posX - screenWidth, 0, null);
                if (posX > (0 + 15)) {
                    drawEdge(canvas, (int) posX);
                }
            }
        }
    }

    /**
     * 绘制阴影
     *
     * @param canvas
     * @param left
     */
    private void drawEdge(Canvas canvas, int left) {
        // A negative left is wrapped by adding the canvas width. The strip is 15 px wide and spans
        // the canvas height. The drawable is a static field of BookView whose bounds are set anew
        // on each call.
        canvas.save();
        if (left < 0) {
            left = left + canvas.getWidth();
        }
        int top = 0;
        int right = left + (0 + 15);
        int bottom = canvas.getHeight();
        // 画边阴影
        BookView.edgeLRShadowDrawable.setBounds(left, top, right, bottom);
        BookView.edgeLRShadowDrawable.draw(canvas);
        canvas.restore();
    }
}
