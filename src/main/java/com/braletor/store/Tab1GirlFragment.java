/*
 * Shows a fixed tab strip above a swipeable pager of list fragments, one page per entry in
 * tabTitles. onCreate fills the titles, and onCreateView builds the pager, adapter and tabs once
 * and keeps the root view for later calls. The nested adapter reads tabTitles for both page count
 * and titles, so onCreate must run before the adapter is used. Tab taps move the pager, and the
 * pause, resume and destroy callbacks pass through to the banner field when it holds a value.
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

import com.braletor.read.Mx2TabCategoryFragment;
import com.braletor.read.R;
import com.braletor.read.XCommonListFragment;
import com.braletor.ui.BaseFragment;

import org.mx.ad.XFBanner;

public class Tab1GirlFragment extends BaseFragment implements TabLayout.OnTabSelectedListener{

    protected Context activity;
    /**
     * Cached root; later onCreateView calls return it with the pager and tabs already set up
     * rather than inflating again.
     */
    private View contentView;

    private ViewPager viewPager;
    private SimpleFragmentPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Three titles here, so the adapter reports three pages, positions 0 to 2.
     */
    private String[] tabTitles = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        tabTitles = new String[]{"人气", "精选", "最新" };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.xw_tab_novel_act, container, false);
            pagerAdapter = new SimpleFragmentPagerAdapter(getChildFragmentManager());
            viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
            // With three pages and a limit of three, each page stays built once created, so
            // swiping back does not rebuild a list.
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
            // A view can have only one parent; handing back a view still attached to an old
            // container would make addView throw IllegalStateException.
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

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    // Each call builds a new fragment for the key given, so a recreated page
                    // starts fresh.
                    fragment = XCommonListFragment.Instance("B_0_RQ");
                    break;
                case 1:
                    fragment = XCommonListFragment.Instance("B_0_Fav");
                    break;
                case 2:
                    fragment = XCommonListFragment.InstanceWithParams("B_0_Newest", null, true);
                    break;
                case 3:
                    fragment = Mx2TabCategoryFragment.Instance(5);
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

    /**
     * Each lifecycle forward below is skipped while this field is null.
     */
    private XFBanner mAdView;
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mAdView!=null){
            mAdView.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mAdView!=null){
            mAdView.onResume();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if(mAdView!=null){
            mAdView.onPause();
        }
    }

}
