/*
 * Shows four swipeable list pages under a fixed-mode tab bar, with each page built by the inner
 * adapter as an XCommonListFragment for one list source. The inflated view is cached in
 * contentView and returned again when the view is recreated, so the pager, adapter and tabs are
 * set up once per fragment instance. The adapter reads tabTitles, which onCreate fills before any
 * view exists. Pause, resume and destroy are passed on to the banner view whenever one is held.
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

import org.mx.ad.XFBanner;

public class Tab1TJFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {

    protected Context activity;
    private View contentView;
    private XFBanner mAdView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SimpleFragmentPagerAdapter pagerAdapter;

    /**
     * Both the page count and the tab labels come from this array, so it must be filled before the
     * adapter is asked for getCount.
     */
    private String[] tabTitles = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        tabTitles = new String[] {"最新", "精品", "男生", "爽文"};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a repeat call the cached view is detached from its previous parent first, because a
        // view can belong to only one parent and adding it again would throw.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.xw_tab_novel_act, container, false);

            // The child fragment manager ties the page fragments to this fragment's lifecycle
            // rather than the activity's.
            pagerAdapter = new SimpleFragmentPagerAdapter(getChildFragmentManager());
            viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
            // With four pages, a limit of 3 keeps every visited page alive, so switching tabs does
            // not recreate the lists.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(pagerAdapter);

            tabLayout = (TabLayout) contentView.findViewById(R.id.sliding_tabs);
            tabLayout.setOnTabSelectedListener(this);
            // Builds one tab per adapter page, labelled by getPageTitle.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            ViewGroup parent = (ViewGroup)contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }

        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pagerAdapter is null here only if onCreateView never built it.
        if(pagerAdapter != null){
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Moves the pager to the tapped tab's index, so the tab and page indices must stay
        // aligned.
        viewPager.setCurrentItem(tab.getPosition());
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

        /**
         * Positions 0 and 1 use the factory that takes an empty parameter map and a flag (true,
         * then false), and positions 2 and 3 use the single-name factory. Any position outside 0–3
         * returns null, so getCount, which is the length of tabTitles, must match the number of
         * cases.
         */
        @Override
        public Fragment getItem(int position) {
            XCommonListFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = XCommonListFragment.InstanceWithParams("B_DailyNewBook", new HashMap(), true);
                    break;
                case 1:
                    fragment = XCommonListFragment.InstanceWithParams("XRecommend", new HashMap(), false);
                    break;
                case 2:
                    HashMap<String, String> params2 = new HashMap<>();
                    fragment = XCommonListFragment.Instance("B_CoolJingXuan");
                    break;
                case 3:
                    fragment = XCommonListFragment.Instance("BB_CoolHot");
                    break;


            }
            return fragment;
        }
    }
}
