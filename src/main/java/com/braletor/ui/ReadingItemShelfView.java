/*
 * A shelf cell that shows one book's cover, name, status badge and download progress. init
 * inflates the cell layout into this FrameLayout and caches the screen width, which
 * setViewWidthWeight uses to size and margin the cover for its column. setData stores the item and
 * calls review, which fills the name and then the badge, cover and progress text from the item and
 * its download state.
 */
package com.braletor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.api.bb.XWorkFavBook;
import com.braletor.api.beans.IBasicReadings;
import com.braletor.read.R;
import com.braletor.widget.XMViewUtil;
import com.shuyu.frescoutil.FrescoHelper;

import lib.lhh.fiv.library.FrescoImageView;

public class ReadingItemShelfView extends FrameLayout {

	private View mCoverLayout;
	private FrescoImageView mCoverView;
	private FrescoImageView ivBookWriteStatusTip;
	private TextView mNameView;
	private TextView downloadTipView;
	/**
	 * Read once in init; later screen width changes are not picked up.
	 */
	private int mScreenWidth;
	/**
	 * Set by setData and read by review, so setData must come first; it is cleared on detach.
	 */
	private XWorkFavBook mItem;

	public ReadingItemShelfView(Context context) {
		super(context);
		init(context);
	}

	public ReadingItemShelfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReadingItemShelfView(Context context, AttributeSet attrs,
                                int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScreenWidth = XApp.getInstance().getScreenWidth();
		// Passing this as the root attaches the inflated layout as a child of this view.
		LayoutInflater.from(XApp.getInstance()).inflate(R.layout.ft_frame_shelf_reads_item_layout, this);
		mCoverLayout = findViewById(R.id.wgt_bookshelf_item_cover_layout);
		mCoverView =(FrescoImageView) findViewById(R.id.wgt_bookshelf_item_cover_view);
		ivBookWriteStatusTip = (FrescoImageView) findViewById(R.id.iv_book_status);
		downloadTipView = (TextView) findViewById(R.id.wgt_download_tip);
		mNameView = (TextView) findViewById(R.id.wgt_bookshelf_item_name_view);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mItem = null;
	}

	/**
	 * Example with screen width 1080 and count 3. The outer margin is (int)(1080*0.025)=27, used
	 * as the left margin of column 0 and the right margin of column 2, and other sides get 20.
	 * width_rate = (int)((1080-40-54)/3) = 328. The computed height of 436 is only used to create
	 * params, and is then replaced by WRAP_CONTENT.
	 */
	public void setViewWidthWeight(int position, int count) {
		int innerPadding = 20;
		// Column index within the row. With count 1, cur is always 0, so only the left margin gets
		// the outer value.
		int cur = position % count;
		int first_left = innerPadding;
		int last_right = innerPadding;
		double last_margin = 0.025;

		if (cur == 0) {
			first_left = (int) (mScreenWidth * last_margin);
		} else if (cur == (count - 1)) {
			last_right = (int) (mScreenWidth * last_margin);
		}

		int width_rate = (int) ((mScreenWidth - innerPadding * (count - 1) - mScreenWidth * 2 * last_margin) / count);
		int height = (int) (width_rate * 1.33f);

		FrameLayout.LayoutParams imgFrameParams = (FrameLayout.LayoutParams) mCoverLayout.getLayoutParams();
		// Params that already exist are changed in place rather than replaced.
		if (imgFrameParams == null) {
			imgFrameParams = new FrameLayout.LayoutParams(width_rate, height);
		}
		imgFrameParams.width = width_rate;
		imgFrameParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		imgFrameParams.topMargin = innerPadding;
		imgFrameParams.leftMargin = first_left;
		imgFrameParams.rightMargin = last_right;

		mCoverLayout.setLayoutParams(imgFrameParams);

	}

	public void setData(XWorkFavBook item, ReadingAdapter.State state) {		
		mItem = item;
		review(state);
	}

	private void doForShelfBook(ReadingAdapter.State state) {		
		// A finished book gets the wanben drawable; otherwise a nonzero new-chapter count gets
		// gengxin, and zero gets lianzai.
		int gengxin = mItem.isFinished ? R.drawable.ft_read_book_status_wanben
				:((mItem.getNewChapterCnt() != 0)?R.drawable.ft_read_book_status_gengxin:R.drawable.ft_read_book_status_lianzai);
		FrescoHelper.loadFrescoImage(ivBookWriteStatusTip,"",gengxin,false);

		XMViewUtil.setCoverData(mCoverView, mItem.getCover());
		if(state != null){
            downloadTipView.setVisibility(View.VISIBLE);
        	int total = state.totalCount;
        	// A total below 1 is shown as 100 and sets downloadedCount to 0 on the shared state
        	// object, so the waiting text appears: total 0 with 5 downloaded yields "等待下载..".
        	if (total < 1) {
        		total = 100;
        		state.downloadedCount = 0;
        	}
        	// With 12 of 50 chapters downloaded, the tip reads "下载：12/50章".
        	if(state.downloadedCount > 0) {
				XMViewUtil.setText(downloadTipView, "下载：" + state.downloadedCount +"/" + total + "章");
			} else {
				XMViewUtil.setText(downloadTipView, "等待下载..");
			}
		} else {
			downloadTipView.setVisibility(View.GONE);
		}
	}
	
	public void review(ReadingAdapter.State state) {
		String name = mItem.getName();
		
		mNameView.setText(name);
		
		// mItem is declared as XWorkFavBook, so this check passes for any non-null item.
		if (mItem instanceof XWorkFavBook) {
			doForShelfBook(state);
		}	
	}

	/**
	 * Returns null once the view has been detached.
	 */
	public IBasicReadings getShelfItem() {
		return mItem;
	}


	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
}
