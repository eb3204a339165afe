/*
 * Shows the reading-history screen as a tabbed pager. onCreate shows or hides the top ad container
 * according to the app config, then connects a TabLayout to a ViewPager. The pager is fed by an
 * inner adapter that reads tabTitles for both the page count and the tab labels and creates a new
 * fragment for each position it is asked for.
 */
package com.braletor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;

public class X_XWHistoryActivity extends BaseAppCompatActivity {
    /**
     * Drives both the page count and the tab labels; with its single entry the pager has exactly
     * one page.
     */
    private String[] tabTitles = null;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SimpleFragmentPagerAdapter pagerAdapter;

    public static Intent Instance(Context context) {
        Intent intent = new Intent(context, X_XWHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_read_common_list_act);
        // The app config decides whether the banner container above the list takes space (VISIBLE)
        // or is removed from layout (GONE).
        boolean show_ad = XApp.getInstance().getAppConfig().isShowFrameTopBannerAd();
        ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad_container);
        if (show_ad) {
            adContainer.setVisibility(View.VISIBLE);
        } else {
            adContainer.setVisibility(View.GONE);
        }
        tabTitles = new String[]{"阅读历史"};
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.ft_title_read_history);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusBarCompat.compat(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps up to two pages on each side of the current one alive when they are off screen.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Fixed mode spreads the tabs across the full width instead of letting them scroll.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    /**
     * An inner class, not static, so it can read the activity's tabTitles array.
     */
    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public SimpleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside the listed cases return null.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new XHistoryFragment();
                    break;
                case 1:
                    fragment = new XFavTaleFragment();
                    break;
            }
            return fragment;
        }
    }
}
