/*
 * Scrolls the reading page automatically in one of two styles: a roll, where the old page slides
 * up while the new one rises from the bottom of the content area, or a cover, where the new page
 * is revealed above a moving line. A Handler on the main looper ticks every 38 ms, advances posY
 * by speed_y and asks the callback to repaint. onDraw reads posY and the chosen style to compose
 * the two bitmaps. Once posY passes the content height, the callback's finish is invoked. start,
 * stop, onPause and onResume control the tick loop through isAnimating and the handler's queue.
 */
package com.braletor.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braletor.app.util.AppSettings;
import com.braletor.ui.XApp;

/**
 * 自动阅读翻页效果
 */
public class AutoReadFlipPage extends FlipPage {

    private static final int msg_upate_ui = 0x1000;
    private static final GradientDrawable mEdgeBTShadowDrawable = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xFFFFFFFF, 0x33FFFFFF});

    private static final GradientDrawable mEdgeTBShadowDrawable = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x88333333, 0x00FFFFFF});

    private float posY = 0;
    private int fontColor;
    private Paint paint;
    private int headerHeight;
    private int footerHeight;
    private float speed_y = 4.0F;
    private int style = 0;
    private long lastDrawTime = 0;
    /**
     * Runs on the main thread. A tick does work only if at least 33 ms have passed since the last
     * one, and the message reposts itself while isAnimating is set, so clearing the flag or the
     * queue ends the loop.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msg_upate_ui) {
                long time = System.currentTimeMillis();
                if (time - lastDrawTime >= 33) {
                    try {
                        int contentHeight = screenHeight - footerHeight - headerHeight;
                        // Content height is the screen minus header and footer, e.g. 1000 - 50 -
                        // 50 = 900, so finish fires once posY exceeds 900, after posY has been
                        // clamped to 900.
                        if (posY > contentHeight) {
                            posY = contentHeight;
                            callBack.finish();
                        } else {
                            callBack.callBackRepaint();
                        }
                        posY += speed_y;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    lastDrawTime = time;
                }
                if (isAnimating) {
                    this.sendEmptyMessageDelayed(msg_upate_ui, msg_interval);
                }
            }
        }
    };
    /**
     * Delay between ticks in milliseconds, used by start for the first tick and by the tick to
     * repost itself.
     */
    private final int msg_interval = 38;

    /**
     * The speed is read from the app settings here; header and footer heights stay 0 until
     * setHeaderFooterHeight is called.
     */
    public AutoReadFlipPage(Context context, int pageIndex, int fontColor, int width, int height) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.context = context;
        this.pageIndex = pageIndex;
        this.fontColor = fontColor;
        this.screenWidth = width;
        this.screenHeight = height;
        int speed = AppSettings.getInstance().getAutoReadSpeed();
        updateYSpeed(speed);
    }

    /**
     * Restarts from the top: posY goes back to 0, the style is reread from settings, and pending
     * ticks are cleared first so an earlier tick cannot start a second loop.
     */
    public void start() {
        isAnimating = true;
        posY = 0;
        style = AppSettings.getInstance().getAutoReadAnimationType();
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(msg_upate_ui, msg_interval);
    }

    public void stop() {
        isAnimating = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 自动速度 设置
     *
     * @param speed
     */
    public void setAutoReadSpeed(int speed) {
        updateYSpeed(speed);
    }

    /**
     * Maps a 0–99 setting to pixels per tick using the app's screen height, not this page's
     * screenHeight. Values below 0 become 1, and 100 or more become 99. For a 1900 px screen at
     * speed 50: (100-50)*100000/3800 ≈ 1315.8, and 1900/1315.8 ≈ 1.44 px per tick. At 99 it is
     * about 72 px; at 0 it is about 0.72 and is raised to the floor of 1.
     */
    private void updateYSpeed(int speed) {
        if (speed < 0) {
            speed = 1;
        } else if (speed >= 100) {
            speed = 99;
        }
        float time = XApp.getInstance().getScreenHeight() / (((100 - speed) * 100000f) / 3800f);
        if (time < 1) {
            time = 1f;
        }
        speed_y = time;
    }

    @Override
    public void setScreenSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    /**
     * Set these before animating, because both the finish threshold and the clip regions in onDraw
     * subtract them from the screen height.
     */
    public void setHeaderFooterHeight(int headerHeight, int footerHeight) {
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
    }

    @Override
    public void onDraw(Canvas canvas, Bitmap backgroundBitmap, Bitmap contentBitmap) {
        if (isAnimating) {
            // Style 0 is the roll effect; any other value from settings selects the cover effect.
            if (style == 0) {
                float posY = this.posY;
                int contentHeight = screenHeight - footerHeight - headerHeight;
                // The outgoing page is drawn shifted up by posY and clipped to the part of the
                // content area still above the incoming strip.
                canvas.save();
                canvas.clipRect(0, headerHeight, screenWidth, headerHeight + (contentHeight - posY));
                canvas.drawBitmap(backgroundBitmap, 0, -posY, paint);
                canvas.restore();

                // The incoming page fills a strip of height posY at the bottom of the content
                // area, offset so its first content row (at headerHeight in the bitmap) sits at
                // the strip's top. E.g. screen 1000, header 50, footer 50, posY 200: the strip
                // covers 750–950 and the bitmap is drawn at 700.
                canvas.save();
                canvas.clipRect(0, screenHeight - footerHeight - posY, screenWidth, screenHeight - footerHeight);
                canvas.drawBitmap(contentBitmap, 0, screenHeight - footerHeight - posY - headerHeight, paint);
                canvas.restore();

                // The header comes from the outgoing bitmap and the footer from the incoming one,
                // both unshifted, so neither moves with the text.
                canvas.save();
                canvas.clipRect(0, 0, screenWidth, headerHeight);
                canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
                canvas.restore();

                canvas.save();
                canvas.clipRect(0, screenHeight - footerHeight, screenWidth, screenHeight);
                canvas.drawBitmap(contentBitmap, 0, 0, paint);
                canvas.restore();
            } else {
                float posY = this.posY;
                int screenHeight = this.screenHeight;
                int footerHeight = this.footerHeight;
                int headerHeight = this.headerHeight;

                // Cover effect: the incoming page shows above the line at posY and the outgoing
                // page below it.
                canvas.save();
                canvas.clipRect(0, 0, screenWidth, posY);
                canvas.drawBitmap(contentBitmap, 0, 0, paint);
                canvas.restore();

                canvas.save();
                canvas.clipRect(0, posY, canvas.getWidth(), screenHeight);
                canvas.drawBitmap(backgroundBitmap, 0, 0, paint);

                // A translucent grey fill dims the outgoing part while its clip is still active.
                Paint mPaint = new Paint();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(0xAA8C8C8C);
                canvas.drawRect(0, 0, canvas.getWidth(), screenHeight, mPaint);
                canvas.restore();

                // Marks the line with a white strip 10 px above it and a dark shadow 15 px below
                // it that fades downward.
                mEdgeBTShadowDrawable.setBounds(0, (int) (posY - 10), canvas.getWidth(),
                        (int) posY);
                mEdgeBTShadowDrawable.draw(canvas);
                mEdgeTBShadowDrawable.setBounds(0, (int) posY, canvas.getWidth(), (int) (posY + 15));
                mEdgeTBShadowDrawable.draw(canvas);
            }
        } else {
            // When not animating, the incoming page is shown whole.
            canvas.drawBitmap(contentBitmap, 0, 0, null);
        }
    }

    /**
     * Acts like stop but keeps posY, so onResume continues from where the scroll paused.
     */
    public void onPause() {
        isAnimating = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Unlike start, posY is kept and the first tick is sent at once instead of after the interval.
     */
    public void onResume() {
        isAnimating = true;
        style = AppSettings.getInstance().getAutoReadAnimationType();
        handler.sendEmptyMessage(msg_upate_ui);
    }

    /**
     * Touch and manual flip calls are ignored here; the page moves only by its own timer.
     */
    @Override
    public void setFlipNextPage(boolean nextPage) {
    }

    @Override
    public void onDown(float x, float y) {
    }

    @Override
    public void onScroll(float x, float y) {
    }

    @Override
    public void autoFlipNextPage() {
    }

    @Override
    public void autoFlipBackPage() {
    }

    @Override
    public void onUp(float x, float y) {
    }

    @Override
    public void stopAnimation() {
    }

}
