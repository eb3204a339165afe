package com.braletor.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.widget.Scroller;

/**
 * 仿真翻页效果, drawn simply: the top page is folded over along a vertical line, its back shown
 * as a flap in the page colour with the text faintly mirrored through it, shadows on both sides
 * of the fold. The page bitmaps carry their own background.
 */
public class CurlFlipPage extends FlipPage {
	/**
	 * Horizontal drag offset. It is kept at or below 0 when flipping forward and at or above 0
	 * when flipping back.
	 */
	private float posX = 0;
	private float startPosX = 0;
	private float flipPageMaxX = 0;
	protected int animDuration = 1000;

	private final Paint flapPaint;
	private final Paint mirrorPaint;

	private static final int SHADOW_WIDTH = 25;
	private static final GradientDrawable foldShadowDrawable = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x66000000, 0x00000000 });
	private static final GradientDrawable flapShadowDrawable = new GradientDrawable(
			GradientDrawable.Orientation.RIGHT_LEFT, new int[] { 0x33000000, 0x00000000 });

	public CurlFlipPage(Context context, int width, int height, int bgColor) {
		this.context = context;
		this.flapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.flapPaint.setColor(bgColor);
		this.mirrorPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// the text on the back of the page shows through faintly
		this.mirrorPaint.setAlpha(40);

		this.screenWidth = width;
		this.screenHeight = height;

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
		posX = 0;
		this.startPosX = x;
		callBack.callBackRepaint();
	}

	@Override
	public void onScroll(float touchX, float touchY) {
		isScrolling = true;
		posX = touchX - startPosX;

		if (flipNextPage) {
			if (posX > 0) {
				posX = 0;
			}
		} else {
			if (posX < 0) {
				posX = 0;
			}
		}

		callBack.callBackRepaint();
	}

	@Override
	public void onUp(float upX, float upY) {
		isAnimating = true;

		// As in HorizontalFlipPage: a short drag springs back, a tap or a long drag flips.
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
	}

	@Override
	public void onDraw(Canvas canvas, Bitmap shadowBackPageData,
			Bitmap shadowNextPageData) {
		// When idle, only the next page is drawn.
		if (!isAnimating && !isScrolling) {
			canvas.drawBitmap(shadowNextPageData, 0, 0, null);
			return;
		}
		// The folded page is the current one when going forward and the previous one (coming
		// back in) when going back. edge is where its folded edge lies, from screenWidth (flat)
		// to -screenWidth (turned away); the fold is halfway between it and the right side.
		Bitmap top;
		Bitmap under;
		float edge;
		if (flipNextPage) {
			top = shadowBackPageData;
			under = shadowNextPageData;
			edge = screenWidth + 2 * posX;
		} else {
			top = shadowNextPageData;
			under = shadowBackPageData;
			edge = -screenWidth + 2 * posX;
		}
		float fold = (edge + screenWidth) / 2;
		float flapLeft = Math.max(edge, 0);

		// the page underneath, right of the fold
		canvas.save();
		canvas.clipRect(fold, 0, screenWidth, screenHeight);
		canvas.drawBitmap(under, 0, 0, null);
		canvas.restore();

		// the front of the folded page, left of its edge
		if (edge > 0) {
			canvas.save();
			canvas.clipRect(0, 0, edge, screenHeight);
			canvas.drawBitmap(top, 0, 0, null);
			canvas.restore();
		}

		if (fold > flapLeft) {
			// the back of the folded part: its right side mirrored about the fold
			canvas.save();
			canvas.clipRect(flapLeft, 0, fold, screenHeight);
			canvas.drawRect(flapLeft, 0, fold, screenHeight, flapPaint);
			canvas.scale(-1, 1, fold, 0);
			canvas.drawBitmap(top, 0, 0, mirrorPaint);
			canvas.restore();

			int flapShadow = (int) Math.min(SHADOW_WIDTH, fold - flapLeft);
			flapShadowDrawable.setBounds((int) fold - flapShadow, 0, (int) fold, screenHeight);
			flapShadowDrawable.draw(canvas);
		}

		// the shadow the fold casts on the page underneath
		if (fold < screenWidth) {
			foldShadowDrawable.setBounds((int) fold, 0, (int) fold + SHADOW_WIDTH, screenHeight);
			foldShadowDrawable.draw(canvas);
		}
	}

	@Override
	public void autoFlipNextPage() {
		// Same thread loop as HorizontalFlipPage.
		Runnable autoFlip = new Runnable() {

			@Override
			public void run() {
				try {
					int endPosX;
					if (flipNextPage)
						endPosX = -screenWidth;
					else
						endPosX = screenWidth;
					scroller.abortAnimation();
					scroller.startScroll((int) posX, 0, endPosX - (int) posX, 0, animDuration);
					while (isAnimating && scroller.computeScrollOffset()) {
						posX = scroller.getCurrX();
						callBack.callBackRepaint();
						Thread.sleep(1);
					}
					scroller.abortAnimation();
					if (isAnimating) {
						isAnimating = false;
						callBack.finish();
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
		Runnable autoFlip = new Runnable() {

			@Override
			public void run() {
				try {
					scroller.abortAnimation();
					scroller.startScroll((int) posX, 0, -(int) posX, 0, animDuration);
					while (isAnimating && scroller.computeScrollOffset()) {
						posX = scroller.getCurrX();
						callBack.callBackRepaint();
						Thread.sleep(1);
					}
					scroller.abortAnimation();
					if (isAnimating) {
						isAnimating = false;
						callBack.finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(autoFlip).start();
	}

}
