/*
 * A RecyclerView holder that shows a sliding image banner and turns a tapped slide into an app
 * action. The constructor sets up the banner once: its style, auto play, image loader, click
 * listener and a fixed size taken from the default banner drawable. setData then hands the banner
 * its frames and one title per frame, and starts playback. The click listener reads mData, so a
 * holder is meant to get setData before its first click.
 */
package com.brimeto.base.rank.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.base.push.AppUri;
import com.brimeto.base.rank.BannerFrame;
import com.brimeto.base.rank.RDBanner;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

public class BannerViewHolder extends RecyclerView.ViewHolder {
    private Banner mBanner;
    /**
     * Holds the last value passed to setData; the click listener looks up the tapped frame in it.
     */
    private RDBanner mData;

    public BannerViewHolder(View itemView) {
        super(itemView);
        mBanner = (Banner) itemView.findViewById(R.id.v_banner);
        mBanner.setBannerStyle(5);
        mBanner.setIndicatorGravity(7);
        mBanner.isAutoPlay(true);
        mBanner.setImageLoader(new FrescoImageLoader());
        mBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // A negative position becomes 0, and a position above the list size wraps by
                // modulo, e.g. size 3 and position 5 gives 2.
                if (position < 0) {
                    position = 0;
                } else if (position > mData.mBannerData.size()) {
                    position %= mData.mBannerData.size();
                }
                BannerFrame frame = mData.mBannerData.get(position);
                if (frame != null) {
                    // Frames with no action do nothing when tapped; otherwise the action and its
                    // extra data go to AppUri with the application context.
                    if (!TextUtils.isEmpty(frame.action)) {
                        AppUri.doAction(XApp.getInstance(), frame.action, frame.extral_data);
                    }
                }
            }
        });
        // Scale the default banner to the screen width, keeping its aspect ratio
        float r = 0;
        float width = 0, height = 0;
        Drawable bmpDrawable = XApp.getInstance().getResources().getDrawable(R.drawable.xw_default_banner);
        height = bmpDrawable.getIntrinsicHeight();
        width = bmpDrawable.getIntrinsicWidth();
        // Example: a 720 by 240 drawable on a 1080 pixel wide screen gives r = 1.5 and a height of
        // 360. An intrinsic width of zero or less, which Android reports as -1 when a drawable has
        // no size of its own, leaves the banner at 0 by 0.
        if (width > 0){
            width = XApp.getInstance().getScreenWidth();
            r = width / bmpDrawable.getIntrinsicWidth();
            height *= r;
        } else {
            width = 0;
            height = 0;
        }
        // Changes the banner's own layout params object in place instead of setting a new one.
        ViewGroup.LayoutParams params = mBanner.getLayoutParams();
        params.width = (int) width;
        params.height = (int) height;
    }

    public void setData(RDBanner data) {
        mData = data;
        // Adds one entry per frame, with an empty string for a missing title, so that titles stay
        // index-aligned with the frames.
        List<String> titles = new ArrayList<>();
        for (BannerFrame frame : mData.mBannerData) {
            if (TextUtils.isEmpty(frame.title)) {
                titles.add("");
            } else {
                titles.add(frame.title);
            }
        }
        if (!titles.isEmpty()) {
            // The frame list is copied into a new ArrayList before it goes to the banner. The
            // update is skipped for an empty list, but start still runs.
            mBanner.update(new ArrayList<>(data.mBannerData), titles);
        }
        mBanner.start();
    }

    public class FrescoImageLoader implements ImageLoaderInterface<FrescoImageView> {

        @Override
        public void displayImage(Context context, Object path, FrescoImageView imageView) {
        }

        @Override
        public FrescoImageView createImageView(Context context) {

            return null;
        }
    }

    static public BannerViewHolder Instance(Context context, ViewGroup parent) {
        // Inflates the banner layout with no parent view.
        View view = LayoutInflater.from(context).inflate(R.layout.xw_banner, null);
        return new BannerViewHolder(view);
    }
}
