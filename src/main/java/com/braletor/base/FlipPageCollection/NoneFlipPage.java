/*
 * Changes pages with no motion. onDraw draws the next-page bitmap whole, touch and flip calls are
 * ignored, and onUp only clears the animation flag and asks for a repaint.
 */
package com.braletor.base.FlipPageCollection;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class NoneFlipPage extends FlipPage {

	@Override
	public void setScreenSize(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
	}

	@Override
	public void setFlipNextPage(boolean nextPage) {
	}

	@Override
	public void onDown(float x, float y) {
	}

	@Override
	public void onScroll(float touchX, float touchY) {
	}

	@Override
	public void autoFlipNextPage() {
	}

	@Override
	public void autoFlipBackPage() {
	}

	@Override
	public void onUp(float upX, float upY) {
		// No animation runs here, so releasing the touch is just a request to redraw the new page.
		isAnimating = false;
		callBack.callBackRepaint();
	}

	@Override
	public void stopAnimation() {
		isAnimating = false;
	}

	@Override
	public void onDraw(Canvas canvas, Bitmap shadowBackPageData,
			Bitmap shadowNextPageData) {
		canvas.drawBitmap(shadowNextPageData, 0, 0, null);
	}

}
