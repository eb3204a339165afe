/*
 * Shows a fixed tab strip above a swipeable pager of three child fragments: a recommendation page
 * and two list pages. onCreate fills tabTitles, and onCreateView builds the pager, adapter and
 * tabs once and keeps the root view. The nested adapter reads tabTitles for both page count and
 * titles, so onCreate must run before the adapter is used. Titles pass through a simplified or
 * traditional Chinese conversion, chosen from the app settings each time they are read.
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

import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.read.R;
import com.braletor.read.XCommonListFragment;
import com.braletor.read.XRecommendFragment;
import com.braletor.ui.BaseFragment;

public class Tab1HotFragment extends BaseFragment implements TabLayout.OnTabSelectedListener{

    protected Context activity;
    /**
     * Cached root; later onCreateView calls return it with the pager and tabs already set up
     * instead of inflating again.
     */
    private View contentView;

    private ViewPager viewPager;
    private SimpleFragmentPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private String[] tabTitles = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Stored as written; getPageTitle converts each title at display time, so the array itself
        // never changes.
        tabTitles = new String[]{"推荐", "最新", "排行" };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.xw_tab_novel_act, container, false);
            pagerAdapter = new SimpleFragmentPagerAdapter(getChildFragmentManager());
            viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
            // With three pages and a limit of three, every page stays built once created.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(pagerAdapter);
            tabLayout = (TabLayout) contentView.findViewById(R.id.sliding_tabs);
            tabLayout.setOnTabSelectedListener(this);
            // Creates one tab per adapter page from getPageTitle, so the adapter must already be
            // set on the pager.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            // Reuse the cached view: detach it from its previous parent first
            ViewGroup group = (ViewGroup) contentView.getParent();
            // A view can have only one parent; addView on a view still attached elsewhere throws
            // IllegalStateException.
            if (null != group) {
                group.removeView(contentView);
            }
        }
        return contentView;
    }


    /**
     * Inner class so it can read tabTitles; the state adapter may destroy distant page fragments
     * and call getItem again to recreate them.
     */
    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public SimpleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        /**
         * The setting is read on every call, so titles follow its current value whenever the tabs
         * ask for them; for example, with the mode on, tabTitles[2] goes through ContentUtils.s2t.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Convert the title to traditional or simplified Chinese depending on the setting
            return AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(tabTitles[position]) : ContentUtils.t2s(tabTitles[position]);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = XRecommendFragment.Instance();
                    break;
                case 1:
                    fragment = XCommonListFragment.InstanceWithParams("B_H_XNewest", null, true);
                    break;
                case 2:
                    fragment = XCommonListFragment.Instance("B_H_XRank");
                    break;
                default:
                    break;
            }
            return fragment;
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null until onCreateView has run; notifying makes the pager re-read getCount and refresh
        // its pages.
        if (null != pagerAdapter) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Keeps the pager in step when a tab is tapped.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
