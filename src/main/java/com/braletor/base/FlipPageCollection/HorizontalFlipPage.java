/*
 * Slides two pages side by side with a dashed seam between them. A drag moves the pages with the
 * finger; on release, a worker thread drives a Scroller either to a full page width or back to 0.
 * posX is the shared horizontal offset, written by touch calls and workers and read by onDraw.
 * Each new drag or animation bumps flipToken, which makes an older worker leave its loop without
 * calling finish.
 */
package com.braletor.base.FlipPageCollection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Region;
import android.widget.Scroller;

/**
 * 水平翻页效果
 * 
 *
 */
public class HorizontalFlipPage extends FlipPage{
	protected float posX = 0;
	private float startPosX = 0;
	private float flipPageMaxX = 0;
	protected int animDuration = 1000;
	/**
	 * Generation counter: a worker keeps running only while the token it captured equals this
	 * value.
	 */
	private volatile int flipToken = 0;

	private Paint paint;
	private int fontColor;
	
	static final PathEffect dashPathEffect = new DashPathEffect(
			new float[] { 8, 8, 8, 8 }, 1);

	public HorizontalFlipPage(Context context, int pageIndex, int fontColor, int width,
			int height){
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.context = context;
		this.pageIndex = pageIndex;
		this.fontColor = fontColor;

		this.screenWidth = width;
		this.screenHeight = height;
		
		// The release threshold is a tenth of the width by integer division, so 1080 px gives 108.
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
		// Bumping the token cancels a running flip, so the new drag starts cleanly from offset 0.
		flipToken++;
		posX = 0;
		this.startPosX = x;
		callBack.callBackRepaint();
	}

	@Override
	public void onScroll(float touchX, float touchY) {
		isScrolling = true;
		// Offset from the touch-down point, clamped so the page moves only in the current
		// direction: at or below 0 when turning forward, at or above 0 when turning back.
		posX = touchX - startPosX;
		
		if(flipNextPage){
			//Home>>Back
			if( posX > 0){
				posX = 0;
			}
		}else{
			//Back>>Home
			if( posX < 0){
				posX = 0;
			}
		}
		
		callBack.callBackRepaint();
	}

	@Override
	public void onUp(float upX, float upY) {
		isAnimating = true;
		
		// A drag shorter than the threshold is undone. With width 1080, a drag of -80 calls
		// backPage and animates back to 0, while -200, or a release with no scroll, completes the
		// flip.
		if (isScrolling && Math.abs(posX) < flipPageMaxX){
			isScrolling = false;
			callBack.backPage();
			
			autoFlipBackPage();
		}else{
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
		if (!isAnimating && !isScrolling) {
			canvas.drawBitmap(shadowNextPageData, 0, 0, null);
		} else {
			float posX = this.posX;
			// Forward: the current page moves left by posX and the next page follows in from the
			// right edge, with the dashed line at their seam.
			if (flipNextPage) {
				canvas.drawBitmap(shadowBackPageData, posX, 0,null);
				canvas.drawBitmap(shadowNextPageData, screenWidth + posX, 0, null);
				
				paint.setColor(fontColor);
				paint.setPathEffect(dashPathEffect);
				canvas.drawLine(screenWidth + posX - 1, 0, posX + screenWidth - 1, screenHeight, paint);
			} else {
				canvas.drawBitmap(shadowBackPageData, posX, 0,null);
				canvas.drawBitmap(shadowNextPageData, posX - screenWidth, 0, null);
				
				paint.setColor(fontColor);
				paint.setPathEffect(dashPathEffect);
				canvas.drawLine(posX + 1, 0, posX + 1, screenHeight, paint);
			}
		}
		
		Path path = new Path();
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(screenWidth, 0);
        path.lineTo(screenWidth, screenHeight);
        path.lineTo(0, screenHeight);
        path.close();
		canvas.save();
		canvas.clipPath(path, Region.Op.DIFFERENCE);
		canvas.restore();
	}

	@Override
	public void autoFlipNextPage() {
		// Capturing the incremented token lets a later onDown, stopAnimation or flip end this
		// worker.
		final int token = ++flipToken;
		Runnable autoFlip = new Runnable() {
			
			@Override
			public void run() {
				try {
					// Locking on the scroller keeps two workers from driving it at once; a newer
					// worker waits until the older one sees the token change and exits.
					synchronized (scroller) {
					int endPosX;
					if(flipNextPage)
						endPosX = -screenWidth;
					else
						endPosX = screenWidth;
					scroller.abortAnimation();
					scroller.startScroll((int)posX, 0, endPosX, 0, animDuration);
					// setFinalX fixes the end at exactly minus or plus the screen width, wherever
					// the drag left posX.
					scroller.setFinalX(endPosX);
					// Repaints as the Scroller advances, sleeping only 1 ms between steps; the
					// loop also ends when the scroll finishes.
					while(token == flipToken && isAnimating && scroller.computeScrollOffset()){
						posX = scroller.getCurrX();
						callBack.callBackRepaint();
						Thread.sleep(1);
					}
					scroller.abortAnimation();
					// Only the worker that is still current, and was not stopped, reports finish.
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
		// Returns the pages to offset 0, with the same token and lock rules as the forward flip.
		final int token = ++flipToken;
		Runnable autoFlip = new Runnable() {
			
			@Override
			public void run() {
				try {
					synchronized (scroller) {
					scroller.abortAnimation();
					scroller.startScroll((int)posX, 0, 0, 0, animDuration);
					scroller.setFinalX(0);
					while(token == flipToken && isAnimating && scroller.computeScrollOffset()){
						scroller.computeScrollOffset();
						posX = scroller.getCurrX();
						callBack.callBackRepaint ();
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
