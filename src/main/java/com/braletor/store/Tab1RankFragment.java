/*
 * Shows four ranking lists as swipeable pages under a fixed tab bar. The layout, adapter and tab
 * wiring are built once on the first onCreateView and the root view is reused afterwards. A
 * FragmentStatePagerAdapter on the child fragment manager takes its page count and tab titles from
 * tabTitles: the first three pages are the same list fragment with order2 set to 1, 2 and 3, and
 * the fourth is a category rank fragment. Resume, pause and destroy are passed to an ad banner
 * while one is set.
 */
package com.braletor.store;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braletor.read.R;
import com.braletor.read.XCommonListFragment;
import com.braletor.ui.BaseFragment;

import java.util.HashMap;
import java.util.Map;

import org.mx.ad.XFBanner;

public class Tab1RankFragment extends BaseFragment implements
        TabLayout.OnTabSelectedListener {
    private View contentView;
    /**
     * Host activity captured once in onCreate.
     */
    protected Context activity;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Set in onCreate; its length gives the page count and its entries the tab labels, so the
     * adapter depends on onCreate having run.
     */
    private String[] tabTitles = null;
    private SimpleFragmentPagerAdapter pagerAdapter;

    /**
     * Banner whose lifecycle calls are forwarded from this fragment; each forward is skipped while
     * it is null.
     */
    private XFBanner mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        tabTitles = new String[]{"人气", "下载", "收藏", "分类榜"};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once; later calls reuse the same view, pager and adapter instead of creating new
        // pages.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.xw_tab_novel_act, container, false);

            // Pages are child fragments of this fragment, so their lifecycle follows this fragment
            // rather than the activity.
            pagerAdapter = new SimpleFragmentPagerAdapter(getChildFragmentManager());
            viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
            // With four pages, a limit of three on each side keeps every page alive: from page 0,
            // pages 1 to 3 are all within three steps.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(pagerAdapter);
            tabLayout = (TabLayout) contentView.findViewById(R.id.sliding_tabs);
            tabLayout.setOnTabSelectedListener(this);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

        } else {
            // The kept view is detached from any earlier container, since adding a view that still
            // has a parent throws IllegalStateException.
            ViewGroup vg = (ViewGroup) contentView.getParent();
            if (vg != null) {
                vg.removeView(contentView);
            }
        }

        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks the pager to rebind its pages once the host activity exists; the check skips this
        // if no adapter was built.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab p1) {
        // Keeps the pager on the page that matches the chosen tab.
        viewPager.setCurrentItem(p1.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab p1) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab p1) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.onPause();
        }
    }

    public class SimpleFragmentPagerAdapter extends
            FragmentStatePagerAdapter {

        public SimpleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        /**
         * Builds a new fragment for the given page; the state adapter may call this again for a
         * page it dropped earlier.
         */
        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    Map<String, Object> params = new HashMap<>();
                    // The first three tabs use the same list key and differ only in order2, which
                    // is 1, 2 and 3 for tabs 0, 1 and 2.
                    params.put("order2", 1);
                    fragment = XCommonListFragment.InstanceWithParams("B_RankRecommend", params, false);
                    break;
                case 1:
                    Map<String, Object> params1 = new HashMap<>();
                    params1.put("order2", 2);
                    fragment = XCommonListFragment.InstanceWithParams("B_RankRecommend", params1, false);
                    break;
                case 2:
                    Map<String, Object> params2 = new HashMap<>();
                    params2.put("order2", 3);
                    fragment = XCommonListFragment.InstanceWithParams("B_RankRecommend", params2, false);
                    break;
                case 3:
                    // The fourth tab is a separate fragment type and receives no parameters from
                    // here.
                    fragment = new Tab2CategoryRankFragment();
                    break;
                default:
                    break;
            }
            return fragment;
        }
    }
}
