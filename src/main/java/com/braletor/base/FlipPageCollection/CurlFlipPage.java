package com.braletor.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;

/**
 * 仿真翻页效果, drawn simply: the top page is folded over along a vertical line, its back shown
 * as a flap in the page colour with the text faintly mirrored through it, shadows on both sides
 * of the fold. The page bitmaps carry their own background. Touch and animation are those of
 * HorizontalFlipPage; only the drawing differs.
 */
public class CurlFlipPage extends HorizontalFlipPage {
	private final Paint flapPaint;
	private final Paint mirrorPaint;

	private static final int SHADOW_WIDTH = 25;
	private static final GradientDrawable foldShadowDrawable = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x66000000, 0x00000000 });
	private static final GradientDrawable flapShadowDrawable = new GradientDrawable(
			GradientDrawable.Orientation.RIGHT_LEFT, new int[] { 0x33000000, 0x00000000 });

	public CurlFlipPage(Context context, int width, int height, int bgColor) {
		super(context, 0, bgColor, width, height);
		this.flapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.flapPaint.setColor(bgColor);
		this.mirrorPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// the text on the back of the page shows through faintly
		this.mirrorPaint.setAlpha(40);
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
}
