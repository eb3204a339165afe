// Stand-in for the youth Banner library (com.youth.banner), which no registry serves:
// a ViewPager with one page per data item, made and filled by the ImageLoaderInterface, that
// turns the page on its own when auto-play is on, and reports taps through OnBannerListener.
// A strip at the bottom shows the page number and, for the title styles, the page's title.
// Styles: 0 none, 1 and 2 number, 3 to 5 number and title. Indicator gravity: 5 left,
// 6 centre, 7 right.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through its data and wraps from the last page to the first with a plain setCurrentItem, so
 * the pager scrolls back across every page; the youth library instead adds a copy page at each end
 * for a seamless loop. Style 1 here shows a "1/3"-style number where the library draws circle
 * dots. A touch does not pause auto-play here, as it does in the library.
 */
public class Banner extends FrameLayout {
    private static final long DELAY_MILLIS = 2000;

    private final ViewPager mPager;
    private final TextView mIndicator;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Object> mData = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();
    private ImageLoaderInterface mImageLoader;
    private OnBannerListener mOnBannerListener;
    private int mBannerStyle = 1;
    private boolean mAutoPlay = true;
    private boolean mStarted;

    private final Runnable mTurnPage = new Runnable() {
        @Override
        public void run() {
            int count = mData.size();
            if (count > 1) {
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % count);
                mHandler.postDelayed(this, DELAY_MILLIS);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicator = new TextView(context);
        mIndicator.setTextColor(Color.WHITE);
        mIndicator.setBackgroundColor(0x44000000);
        mIndicator.setSingleLine(true);
        mIndicator.setEllipsize(TextUtils.TruncateAt.END);
        mIndicator.setPadding(16, 8, 16, 8);
        mIndicator.setGravity(Gravity.CENTER);
        addView(mIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
    }

    public Banner setBannerStyle(int bannerStyle) {
        mBannerStyle = bannerStyle;
        return this;
    }

    public Banner setIndicatorGravity(int type) {
        if (type == 5) {
            mIndicator.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        } else if (type == 7) {
            mIndicator.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            mIndicator.setGravity(Gravity.CENTER);
        }
        return this;
    }

    public Banner isAutoPlay(boolean isAutoPlay) {
        mAutoPlay = isAutoPlay;
        return this;
    }

    public Banner setImageLoader(ImageLoaderInterface imageLoader) {
        mImageLoader = imageLoader;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        mOnBannerListener = listener;
        return this;
    }

    /** Replaces the pages' data and titles; a banner already started shows them at once. */
    public void update(List<?> imageUrls, List<String> titles) {
        mData.clear();
        mData.addAll(imageUrls);
        mTitles.clear();
        if (titles != null) {
            mTitles.addAll(titles);
        }
        if (mStarted) {
            start();
        }
    }

    /** Builds the pages from the current data, shows the first and starts auto-play if on. */
    public Banner start() {
        mStarted = true;
        mHandler.removeCallbacks(mTurnPage);
        mPager.setAdapter(new BannerPagerAdapter());
        showIndicator(0);
        if (mAutoPlay) {
            mHandler.postDelayed(mTurnPage, DELAY_MILLIS);
        }
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mTurnPage);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mStarted && mAutoPlay) {
            mHandler.removeCallbacks(mTurnPage);
            mHandler.postDelayed(mTurnPage, DELAY_MILLIS);
        }
    }

    private void showIndicator(int position) {
        int count = mData.size();
        if (mBannerStyle <= 0 || count == 0) {
            mIndicator.setVisibility(View.GONE);
            return;
        }
        String text = (position + 1) + "/" + count;
        if (mBannerStyle >= 3 && position < mTitles.size() && !TextUtils.isEmpty(mTitles.get(position))) {
            text = mTitles.get(position) + "  " + text;
        }
        mIndicator.setText(text);
        mIndicator.setVisibility(View.VISIBLE);
    }

    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View page = null;
            if (mImageLoader != null) {
                page = mImageLoader.createImageView(getContext());
                if (page != null) {
                    mImageLoader.displayImage(getContext(), mData.get(position), page);
                }
            }
            // A loader that makes no view leaves the page empty.
            if (page == null) {
                page = new ImageView(getContext());
            }
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnBannerListener != null) {
                        mOnBannerListener.OnBannerClick(position);
                    }
                }
            });
            container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
