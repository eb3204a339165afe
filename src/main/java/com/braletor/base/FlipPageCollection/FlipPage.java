/*
 * Base of the page-turn effects. It holds the shared screen size, turn direction, animation flags
 * and callback, and declares the touch and drawing calls each effect implements. Subclasses call
 * the callback without a null check, so setCallBack must come before any touch or animation call.
 */
package com.braletor.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Scroller;

public abstract class FlipPage {

	protected Context context;
	protected FlipPageCallBack callBack;
	protected Scroller scroller;
	protected int pageIndex = -1;
	protected boolean flipNextPage = true;
	protected int screenWidth;
	protected int screenHeight;
	
	/**
	 * Read by the subclasses' onDraw to choose between drawing a still page and a moving
	 * composition.
	 */
	protected boolean isAnimating = false;
	protected boolean isScrolling = false;
	public void setCallBack(FlipPageCallBack callBack) {
		this.callBack = callBack;
	}
	
	/**
	 * 设置屏幕宽度和高度
	 * @param width
	 * @param height
	 * @return void
	 */
	public abstract void setScreenSize(int width, int height);

	public abstract void setFlipNextPage(boolean nextPage);

	public abstract void onDown(float x, float y);

	public abstract void onScroll(float touchX, float touchY);

	public abstract void autoFlipNextPage();

	public abstract void autoFlipBackPage();

	public abstract void onUp(float upX, float upY);
	
	/**
	 * 停止动画
	 * @return void
	 */
	public abstract void stopAnimation();
	
	/**
	 * canvas绘制
	 * @param canvas
	 * @return void
	 */
	public abstract void onDraw(Canvas canvas, Bitmap shadowBackPageData,
			Bitmap shadowNextPageData);

}
