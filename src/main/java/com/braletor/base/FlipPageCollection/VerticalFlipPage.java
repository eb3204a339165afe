package com.braletor.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.widget.Scroller;

/**
 * 上下翻页效果: the pages slide up (next) or down (back), a dashed line marking the seam.
 */
public class VerticalFlipPage extends FlipPage {
	/**
	 * Vertical drag offset. It is kept at or below 0 when flipping forward and at or above 0
	 * when flipping back.
	 */
	private float posY = 0;
	private float startPosY = 0;
	private float flipPageMaxY = 0;
	private volatile int flipToken = 0;
	protected int animDuration = 1000;

	private Paint paint;
	private int fontColor;

	static final PathEffect dashPathEffect = new DashPathEffect(
			new float[] { 8, 8, 8, 8 }, 1);

	/**
	 * The page bitmaps are drawn over the background that BookView paints, so the background
	 * colour is not needed here.
	 */
	public VerticalFlipPage(Context context, int bgColor, int fontColor, int width,
			int height) {
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.context = context;
		this.fontColor = fontColor;

		this.screenWidth = width;
		this.screenHeight = height;

		// A drag shorter than a tenth of the height springs back.
		flipPageMaxY = height / 10;
		scroller = new Scroller(context);
	}

	@Override
	public void setScreenSize(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;

		flipPageMaxY = height / 10;
	}

	@Override
	public void setFlipNextPage(boolean nextPage) {
		this.flipNextPage = nextPage;
	}

	@Override
	public void onDown(float x, float y) {
		isScrolling = false;
		isAnimating = false;
		flipToken++;
		posY = 0;
		this.startPosY = y;
		callBack.callBackRepaint();
	}

	@Override
	public void onScroll(float touchX, float touchY) {
		isScrolling = true;
		posY = touchY - startPosY;

		if (flipNextPage) {
			// the current page moves up only
			if (posY > 0) {
				posY = 0;
			}
		} else {
			// the current page moves down only
			if (posY < 0) {
				posY = 0;
			}
		}

		callBack.callBackRepaint();
	}

	@Override
	public void onUp(float upX, float upY) {
		isAnimating = true;

		// As in HorizontalFlipPage: a short drag springs back, a tap or a long drag flips.
		if (isScrolling && Math.abs(posY) < flipPageMaxY) {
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
		flipToken++;
	}

	@Override
	public void onDraw(Canvas canvas, Bitmap shadowBackPageData,
			Bitmap shadowNextPageData) {
		// When idle, only the next page is drawn.
		if (!isAnimating && !isScrolling) {
			canvas.drawBitmap(shadowNextPageData, 0, 0, null);
			return;
		}
		float posY = this.posY;
		paint.setColor(fontColor);
		paint.setPathEffect(dashPathEffect);
		if (flipNextPage) {
			// The current page moves up by |posY| and the next page follows right below it.
			canvas.drawBitmap(shadowBackPageData, 0, posY, null);
			canvas.drawBitmap(shadowNextPageData, 0, screenHeight + posY, null);
			canvas.drawLine(0, screenHeight + posY - 1, screenWidth, screenHeight + posY - 1, paint);
		} else {
			// The current page moves down and the previous page comes in above it.
			canvas.drawBitmap(shadowBackPageData, 0, posY, null);
			canvas.drawBitmap(shadowNextPageData, 0, posY - screenHeight, null);
			canvas.drawLine(0, posY + 1, screenWidth, posY + 1, paint);
		}
	}

	@Override
	public void autoFlipNextPage() {
		final int token = ++flipToken;
		// Same thread loop as HorizontalFlipPage, on the y axis.
		Runnable autoFlip = new Runnable() {

			@Override
			public void run() {
				try {
					synchronized (scroller) {
					int endPosY;
					if (flipNextPage)
						endPosY = -screenHeight;
					else
						endPosY = screenHeight;
					scroller.abortAnimation();
					scroller.startScroll(0, (int) posY, 0, endPosY - (int) posY, animDuration);
					while (token == flipToken && isAnimating && scroller.computeScrollOffset()) {
						posY = scroller.getCurrY();
						callBack.callBackRepaint();
						Thread.sleep(1);
					}
					scroller.abortAnimation();
					if (token == flipToken && isAnimating) {
						isAnimating = false;
						callBack.finish();
					}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(autoFlip).start();
	}

	@Override
	public void autoFlipBackPage() {
		final int token = ++flipToken;
		Runnable autoFlip = new Runnable() {

			@Override
			public void run() {
				try {
					synchronized (scroller) {
					scroller.abortAnimation();
					scroller.startScroll(0, (int) posY, 0, -(int) posY, animDuration);
					while (token == flipToken && isAnimating && scroller.computeScrollOffset()) {
						posY = scroller.getCurrY();
						callBack.callBackRepaint();
						Thread.sleep(1);
					}
					scroller.abortAnimation();
					if (token == flipToken && isAnimating) {
						isAnimating = false;
						callBack.finish();
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(autoFlip).start();
	}

}
