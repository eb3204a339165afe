/*
 * Bottom bar of the reading menu that shows and moves reading progress within the current chapter
 * through a SeekBar, offers previous and next chapter buttons, and drives a JumpUndoWidget that
 * shows the chapter title, a percent label and an undo button. Becoming visible reads the progress
 * and the current page bookmark from the host activity. Releasing the SeekBar jumps the activity
 * to that position. An undo returns to the saved bookmark, after which the bar is refreshed from
 * the activity. Main-thread posts go through mMainHandler, and init must be called before any
 * click, seek or undo, since those paths read mWRActivity without a null check.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.braletor.base.model.BookMarkInfo;
import com.braletor.read.R;
import com.braletor.ui.XWNovelReadActivity;
import com.xtime.wr.WRRunnable;

import java.lang.ref.WeakReference;

public class ReadProgressWidget extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, JumpUndoWidget.JumpUndoCallback {

	private WeakReference<XWNovelReadActivity> mWRActivity;
	private View mJumpLayout;
	private SeekBar mSeekBar;
	private Handler mMainHandler;
	/**
	 * Bookmark of the page shown when the widget last became visible, and the target of undo.
	 * Seeking does not replace it, so repeated seeks still undo back to that first page.
	 */
	private BookMarkInfo mMark;
	private JumpUndoWidget mUndoWidget;
	/**
	 * True once a seek has been released, and undo only jumps back while it is set. undo clears
	 * it, and the reset runnable sets it again after each seek.
	 */
	private boolean mClicked = false;
	private boolean mIsMenuShowing = false;

	public ReadProgressWidget(final Context context) {
		super(context);
		initViews(context);
	}

	public ReadProgressWidget(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ReadProgressWidget(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public void init(final XWNovelReadActivity readActivity) {
		mWRActivity = new WeakReference<XWNovelReadActivity>(readActivity);
	}



	private void initViews(final Context context) {
		mMainHandler = new Handler(Looper.getMainLooper());
		LayoutInflater.from(context).inflate(R.layout.ft_read_menu_jump, this);
		mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		findViewById(R.id.btn_pre_chapter).setOnClickListener(this);
		findViewById(R.id.btn_next_chapter).setOnClickListener(this);
		mJumpLayout = this.findViewById(R.id.read_menu_jump_bottom_layout);
		mJumpLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		mUndoWidget = (JumpUndoWidget) findViewById(R.id.v_jump_undo);
		if (mUndoWidget != null) {
			mUndoWidget.setCallBack(this);
		}
	}

	/**
	 * Drops pending refresh runnables and then the handler itself, so undo and stopped, which post
	 * to it, must not run after this.
	 */
	public void destroy() {
		if(mMainHandler!=null){
			mMainHandler.removeCallbacksAndMessages(null);
			mMainHandler=null;
		}
		mMark = null;
		if (mUndoWidget != null) {
			mUndoWidget.destroy();
		}
	}


	public void setMenuShowing(boolean menuShowing) {
		mIsMenuShowing = menuShowing;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.btn_pre_chapter:
				gotoChapter(false);
				break;
			case R.id.btn_next_chapter:
				gotoChapter(true);
				break;
		}
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public void undo() {
		// Without a prior seek an undo request does nothing except keep mClicked false.
		if (mClicked) {
			final XWNovelReadActivity activity = mWRActivity.get();
			if(activity!=null&&!activity.isFinishing()) {
				activity.gotoPositionInSameChapter(mMark);
			}
			// The refresh runs 200 ms after the jump instead of reading the progress at once.
			mMainHandler.postDelayed(undoRunnable, 200);
		}
		mClicked = false;
	}

	@Override
	public void autoRead() {
		final XWNovelReadActivity activity = mWRActivity.get();
		if(activity!=null&&!activity.isFinishing()) {
			activity.doStartAutoRead();
		}
	}

	public void hideUndo() {
	}

	private void gotoChapter(final boolean next) {
		if (next) {
			final XWNovelReadActivity activity = mWRActivity.get();
			if(activity!=null&&!activity.isFinishing()) {
				activity.nextChapter();
				// Only runs while the activity is alive, and the menu is toggled after the chapter
				// change.
				activity.triggleMenu();
			}
		} else {
			final XWNovelReadActivity activity = mWRActivity.get();
			if(activity!=null&&!activity.isFinishing()) {
				activity.previousChapter(false);
				activity.triggleMenu();
			}
		}
	}

	@Override
	public void setVisibility(final int visibility) {
		// A VISIBLE request is dropped when the activity is gone, so the widget keeps its current
		// visibility. Any other value is applied as is.
		if (visibility == View.VISIBLE) {
			if (!initSeekBar(true)) {
				return;
			}
		}
		super.setVisibility(visibility);
	}

	private void disableProgress() {
		mSeekBar.setProgress(0);
		mSeekBar.setEnabled(false);
	}

	private boolean initSeekBar(final boolean resumeMark) {
		// Runs first so that if no activity is available the bar stays at 0 and disabled.
		disableProgress();
		final XWNovelReadActivity activity = mWRActivity != null ? mWRActivity.get() : null;
		if(activity!=null&&!activity.isFinishing()) {
			final String chapterTitle = activity.getReadingChapter();
			if (resumeMark) {
				mMark = activity.getCurrentPageBookMark();
			}
			if (mUndoWidget != null) {
				mUndoWidget.initCataView(chapterTitle);
			}
			mSeekBar.setEnabled(true);
			final Pair<Float, Float> pair = activity.getReadProgress();
			// Both values are rounded up and then clamped. For example (4.2, 9.5) gives cur 5 of
			// max 10, a negative max becomes 0, and cur above max is cut down to max.
			int cur = (int) Math.ceil(pair.first);
			int max = (int) Math.ceil(pair.second);
			if(max<0){
				max=0;
			}
			if(cur>max){
				cur=max;
			}
			mSeekBar.setMax(max);
			// A programmatic change also calls onProgressChanged with isUser false, which
			// refreshes the percent and the chapter title again.
			mSeekBar.setProgress(cur);
			setPercent(cur);
			return true;
		}
		return false;
	}

	private void setPercent(final int progress) {
		// Shows progress as a percent of max with two decimals, e.g. 13 of 40 gives "32.50%". With
		// max 0 or below the text reads "0.00%".
		final int max = mSeekBar.getMax();
		final String percent = String.format("%1$.2f%%", max > 0 ? (float) progress * 100.0f / max : 0.0f);
		if (mUndoWidget != null) {
			mUndoWidget.setPercent(percent);
		}
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean isUser) {
		setPercent(progress);
		if (mUndoWidget != null) {
			final XWNovelReadActivity activity = mWRActivity != null ? mWRActivity.get() : null;
			final String chapterTitle = activity!=null&&!activity.isFinishing()?activity.getReadingChapter():null;
			// Only a drag by the user reveals the undo widget and its button. Programmatic updates
			// only refresh the text.
			if (isUser) {
				mUndoWidget.setVisibility(View.VISIBLE);
				mUndoWidget.showUndoButton();
			}
			mUndoWidget.initCataView(chapterTitle);
		}
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		stopped();
	}

	private ReadProgressWidgetRunnable undoRunnable = new ReadProgressWidgetRunnable(this);

	/**
	 * Refreshes the bar after an undo. getWRObj can yield null, and then nothing happens. It uses
	 * the same rounding and clamping as initSeekBar, but it leaves mMark alone.
	 */
	private final static class ReadProgressWidgetRunnable extends WRRunnable<ReadProgressWidget> {

		public ReadProgressWidgetRunnable(ReadProgressWidget widget) {
			super(widget);
		}

		@Override
		public void run() {
			ReadProgressWidget mWidget = getWRObj();
			if (mWidget != null) {
				final XWNovelReadActivity activity = mWidget.mWRActivity!=null?mWidget.mWRActivity.get():null;
				if(activity!=null&&!activity.isFinishing()){
					final Pair<Float, Float> pair = activity.getReadProgress();
					int cur = (int) Math.ceil(pair.first);
					int max = (int) Math.ceil(pair.second);
					if(max<0){
						max=0;
					}
					if(cur>max){
						cur=max;
					}
					mWidget.mSeekBar.setMax(max);
					mWidget.mSeekBar.setProgress(cur);
					mWidget.setPercent(cur);
				}

				// The title is refreshed even when the activity is gone, in which case null is
				// passed.
				final String chapterTitle = activity!=null&&!activity.isFinishing()?activity.getReadingChapter():null;
				if (mWidget.mUndoWidget != null) {
					mWidget.mUndoWidget.initCataView(chapterTitle);
				}
			}

		}
	}

	private void stopped() {
		final XWNovelReadActivity activity = mWRActivity.get();
		if(activity!=null&&!activity.isFinishing()) {
			// The integer progress is handed to the activity as the target position within the
			// current chapter.
			activity.gotoPercentlyPositionInSameChapter(mSeekBar.getProgress());
		}
		mUndoWidget.showUndoButton();
		mClicked = true;
		// A zero delay still defers the re-read until the current message is done, so the bar then
		// shows the position the activity actually reached.
		mMainHandler.postDelayed(resetSeekBarRunnable, 0);
	}

	private final ResetSeekbarRunnable resetSeekBarRunnable = new ResetSeekbarRunnable(this);

	private final static class ResetSeekbarRunnable extends WRRunnable<ReadProgressWidget> {

		public ResetSeekbarRunnable(ReadProgressWidget widget) {
			super(widget);
		}

		@Override
		public void run() {
			ReadProgressWidget mWidget = getWRObj();
			if (mWidget != null) {
				mWidget.mClicked = true;
				// Passes false so the bookmark from when the menu opened is kept as the undo
				// target.
				mWidget.initSeekBar(false);
			}
		}
	}
}
