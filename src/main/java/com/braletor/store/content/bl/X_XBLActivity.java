/*
 * Hosts a three-page swipeable screen: a ViewPager fed by SimpleFragmentPagerAdapter, a TabLayout
 * bound to that pager, and a toolbar whose title follows the selected tab. Tab and toolbar titles
 * come from the static tabTitles array and are passed through ContentUtils.s2t whenever
 * AppSettings reports trans-language mode. The selected page index is written to the
 * saved-instance bundle under POSITION and put back on the pager when the state is restored.
 * onDestroy unbinds the tab layout and pager, then clears the adapter and nulls the fields, so
 * nothing may touch them afterwards.
 */
package com.braletor.store.content.bl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.read.MXCategoryFragment;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.ui.BaseFragment;
import com.braletor.ui.X_SearchActivity;

import java.util.ArrayList;
import java.util.List;

public class X_XBLActivity extends BaseAppCompatActivity implements TabLayout.OnTabSelectedListener {
    /**
     * Indexed by page position. Its order must match the fragment order in
     * SimpleFragmentPagerAdapter, because getPageTitle and onTabSelected index it directly with
     * the pager position.
     */
    private static final String[] tabTitles = {"推荐", "分类", "标签"};
    Toolbar toolbar = null;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SimpleFragmentPagerAdapter pagerAdapter;

    private static final String POSITION = "tab_position";

    /**
     * NEW_TASK allows this intent to be started from a non-activity context. CLEAR_TOP reuses an
     * existing instance by finishing any activities above it.
     */
    public static Intent Instance(Context ctx) {
        Intent intent = new Intent(ctx, X_XBLActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_main_act);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because setSupportActionBar was just called with the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarCompat.compat(this);

        findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                X_XBLActivity.this.finish();
            }
        });
        findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                X_XBLActivity.this.startActivity(X_SearchActivity.Instance(X_XBLActivity.this.getApplicationContext()));
            }
        });


        // Create an adapter that knows which fragment should be shown on each page
        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), this);

        // Find the view pager that will allow the user to swipe between fragments
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With only three pages, a limit of 3 keeps every page alive, so switching tabs never
        // tears a fragment down.
        viewPager.setOffscreenPageLimit(3);

        // Set the adapter onto the view pager
        viewPager.setAdapter(pagerAdapter);

        // Find the tab layout that shows the tabs
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        StatusBarCompat.compat(this);

        // The pager starts on page 0, so the first tab's title is shown. onResume runs after
        // onCreate and replaces it with the fixed screen name.
        String title = tabTitles[0];
        boolean isLan = AppSettings.getInstance().isTransLanMode();
        toolbar.setTitle(isLan ? ContentUtils.s2t(title) : title);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The tab layout is bound to the pager, so its selected position equals the current page.
        bundle.putInt(POSITION, tabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // getInt returns 0 when the key is absent, which falls back to the first page.
        viewPager.setCurrentItem(bundle.getInt(POSITION));
    }


    /**
     * Builds all three fragments eagerly in the constructor and returns those same instances from
     * getItem. List order defines page order and must stay aligned with tabTitles.
     */
    public static class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private List<BaseFragment> mFragments = new ArrayList<>();

        public SimpleFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mFragments.add(new BLWenkuSubRecommendFragment());
            mFragments.add(MXCategoryFragment.Instance(1));
            mFragments.add(new BLWenkuSubTagFragment());

        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            boolean isLan = AppSettings.getInstance().isTransLanMode();
            return isLan ? ContentUtils.s2t(tabTitles[position]) : tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {

            return mFragments.get(position);
        }

        /**
         * Every fragment that is still added gets onDestroy called on it before the list is
         * emptied. notifyDataSetChanged then lets any attached pager see a count of 0.
         */
        public void clear() {
            if (mFragments != null) {
                for (Fragment frag : mFragments) {
                    if (frag != null && frag.isAdded())
                        frag.onDestroy();
                }
                mFragments.clear();
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab arg0) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab arg0) {
        // Moves the pager to the tapped tab, then shows that tab's title, converted when
        // trans-language mode is on.
        viewPager.setCurrentItem(arg0.getPosition());

        String title = tabTitles[arg0.getPosition()];
        boolean isLan = AppSettings.getInstance().isTransLanMode();
        toolbar.setTitle(isLan ? ContentUtils.s2t(title) : title);

    }

    @Override
    public void onTabUnselected(TabLayout.Tab arg0) {

    }

    @Override
    public void onResume() {
        // Each resume, including the first one after onCreate, sets the toolbar title back to this
        // fixed name.
        String titleStr = "BL文库";

        boolean isLan = AppSettings.getInstance().isTransLanMode();
        if (!TextUtils.isEmpty(titleStr)) {
            toolbar.setTitle(isLan ? ContentUtils.s2t(titleStr) : titleStr);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(null);
        }
        toolbar = null;
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(null);
            tabLayout.setOnTabSelectedListener(null);
        }
        tabLayout = null;

        // The adapter is detached before it is cleared, so the pager cannot request items from the
        // emptied list.
        viewPager.setAdapter(null);
        pagerAdapter.clear();
        pagerAdapter = null;

        super.onDestroy();
    }
}
