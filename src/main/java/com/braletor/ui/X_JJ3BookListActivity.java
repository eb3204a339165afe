/*
 * Lists books in one category, using three tabs that each hold an XCommonListFragment. The
 * category id, source type and title come from Intent extras set by Instance. Every tab queries
 * the table named by BookContentFetcherCollection.getTableName(srcType) with the same categoryId:
 * tab 0 uses InstanceWithParams, tab 1 the hot ordering and tab 2 the favourite ordering.
 * Selecting a tab moves the pager and puts that tab's title on the toolbar. The selected tab is
 * saved and restored across recreation, and a banner ad is shown when the app config allows it and
 * receives lifecycle calls.
 */
package com.braletor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.api.content.BookContentFetcherCollection;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.read.R;
import com.braletor.read.XCommonListFragment;
import com.braletor.read.kikat.StatusBarCompat;

import java.util.HashMap;
import java.util.Map;

import org.mx.ad.XFBanner;

public class X_JJ3BookListActivity extends BaseAppCompatActivity implements TabLayout.OnTabSelectedListener {
    /**
     * Bundle key under which the selected tab index is saved.
     */
    private static final String POSITION = "tab_position";

    Toolbar toolbar = null;
    private String[] tabTitles = null;
    private int srcType;
    private ViewPager viewPager;
    private SimpleFragmentPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private String title;
    private int categoryId;
    private boolean bShowBannerAD;
    private View vAdRoot;
    /**
     * Assigned only when the banner is enabled; it stays null otherwise, which the lifecycle
     * overrides check.
     */
    private XFBanner mAdView;

    public static Intent Instance(Context context, int srcType, int id, String title) {
        return new Intent(context, X_JJ3BookListActivity.class)
                .putExtra("title", title).putExtra("id", id).putExtra("srcType", srcType)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_common_book_list_act);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabTitles = new String[]{"最新", "人气", "收藏"};
        // A missing extra defaults to -1 for srcType and for id.
        srcType = getIntent().getIntExtra("srcType", -1);
        categoryId = getIntent().getIntExtra("id", -1);
        title = getIntent().getStringExtra("title");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(X_SearchActivity.Instance(getApplicationContext()));
            }
        });
        // This title from the extras is replaced by tabTitles[0] at the end of onCreate and later
        // by the selected tab's title.
        toolbar.setTitle(title);
        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With a limit of 3, all three tab fragments stay alive once created, so switching tabs
        // keeps their loaded state.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        //状态栏兼容
        StatusBarCompat.compat(this);

        initAdmobAD();
        // The toolbar starts with the first tab's title because tab 0 is the initial page.
        toolbar.setTitle(tabTitles[0]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab index so that onRestoreInstanceState can move the pager back to it. That
        // works because onCreate has created viewPager before the restore call.
        outState.putInt(POSITION, tabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        viewPager.setCurrentItem(savedInstanceState.getInt(POSITION));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
        toolbar.setTitle(tabTitles[tab.getPosition()]);
        // Positions 0 to 2 are every tab of the three-entry tabTitles, so the search button stays
        // visible on each of them.
        if (tab.getPosition() == 0 || tab.getPosition() == 1 || tab.getPosition() == 2) {
            findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnRight).setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private Context context;
        private FragmentManager manager;

        public SimpleFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.manager = fm;
            this.context = context;
        }

        @Override
        public int getCount() {
            // Tied to tabTitles, so getItem is only asked for positions 0 to 2, the cases the
            // switch handles.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each tab title is converted with s2t or t2s depending on isTransLanMode, so labels
            // follow the current language setting.
            return AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(tabTitles[position]) : ContentUtils.t2s(tabTitles[position]);
        }

        @Override
        public Fragment getItem(int position) {

            // Each call builds a new fragment, because FragmentStatePagerAdapter calls getItem
            // again after it has destroyed a page's fragment.
            XCommonListFragment fragment = null;
            Map<String, Object> params = new HashMap<String, Object>();
            switch (position) {
                case 0:
                    params.put("categoryId", categoryId);
                    fragment = XCommonListFragment.InstanceWithParams(BookContentFetcherCollection.getTableName(srcType), params, true);
                    break;
                case 1:
                    params.put("categoryId", categoryId);
                    fragment = XCommonListFragment.InstanceWithParamsWithOrderByHot(BookContentFetcherCollection.getTableName(srcType), params);
                    break;
                case 2:
                    params.put("categoryId", categoryId);
                    fragment = XCommonListFragment.InstanceWithParamsWithOrderByFav(BookContentFetcherCollection.getTableName(srcType), params);
                    break;
            }
            return fragment;
        }
    }

    private void initAdmobAD() {
        vAdRoot = findViewById(R.id.ad_container);
        // The banner container is hidden unless isShowFrameTopBannerAd is true. Only the visible
        // case looks up the banner view.
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowFrameTopBannerAd();
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            mAdView = (XFBanner) findViewById(R.id.adView);
            vAdRoot.setVisibility(View.VISIBLE);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // The flag is stored as a string, for example "true" or "false".
                params.put("evt_read_ad_banner_flag", "" + bShowBannerAD);
            }
        }, 200);
    }

    @Override
    public void onResume() {
        // The banner is resumed before super.onResume. onPause and onDestroy likewise forward to
        // the banner before calling super.
        if (mAdView != null) {
            mAdView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        super.onDestroy();
    }
}
