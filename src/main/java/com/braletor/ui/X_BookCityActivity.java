/*
 * Hosts four tab pages in a ViewPager linked to a TabLayout, under a toolbar whose title follows
 * the selected tab and whose right button opens search. SimpleFragmentPagerAdapter creates the
 * fragment for each position and labels tabs from tabTitles. onTabSelected keeps the pager
 * position, toolbar title and button visibility in step. The selected tab index is saved when the
 * activity is recreated and restored into the pager.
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

import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.read.MXCategoryFragment;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.store.Tab1JingXuanFragment;
import com.braletor.store.Tab1RankFragment;
import com.braletor.store.Tab1TJFragment;

public class X_BookCityActivity extends BaseAppCompatActivity implements TabLayout.OnTabSelectedListener
{
    Toolbar toolbar = null;
    private static final String POSITION = "tab_position";
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SimpleFragmentPagerAdapter pagerAdapter;
    private String[] tabTitles = null;


    /**
     * NEW_TASK lets the intent start this screen from a non-activity context.
     */
    public static Intent Instance(Context context, boolean isRegUser)
    {
        Intent intent = new Intent(context, X_BookCityActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_main_act);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The order here must match the positions in getItem, and the array length sets the page
        // count of 4.
        tabTitles = new String[]{"首页", "推荐", "排行", "分类"};
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarCompat.compat(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                X_BookCityActivity.this.finish();
            }
        });

        findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(X_SearchActivity.Instance(X_BookCityActivity.this.getApplicationContext()));
            }
        });

        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), X_BookCityActivity.this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // With 4 pages, an offscreen limit of 3 keeps every created page alive, so switching tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // This activity handles tab selection so that the title and search button follow the
        // chosen tab.
        tabLayout.setOnTabSelectedListener(X_BookCityActivity.this);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        StatusBarCompat.compat(this);

        // The toolbar title is taken from tabTitles as-is, while tab labels go through the
        // conversion in getPageTitle.
        toolbar.setTitle(tabTitles[0]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The saved index is read back in onRestoreInstanceState and applied to the pager, which
        // the tabs follow.
        outState.putInt(POSITION, tabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is absent, which falls back to the first page.
        viewPager.setCurrentItem(savedInstanceState.getInt(POSITION));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        viewPager.setCurrentItem(tab.getPosition());
        toolbar.setTitle(tabTitles[tab.getPosition()]);
        // The search button is shown on tabs 0 to 2 and hidden on the category tab at position 3.
        if( tab.getPosition() == 0 || tab.getPosition() == 1 || tab.getPosition() == 2 )
        {
            findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.btnRight).setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Pager adapter whose pages and labels both come from the activity's tabTitles array.
     */
    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter
    {
        private Context context;
        private FragmentManager manager;

        public SimpleFragmentPagerAdapter(FragmentManager fm, Context context)
        {
            super(fm);
            this.manager = fm;
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // The title is converted with s2t when AppSettings reports trans-lan mode and with t2s
            // otherwise.
            return AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(tabTitles[position]): ContentUtils.t2s(tabTitles[position]);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Only positions 0 to 3 are reached because getCount is 4. Each call builds a new
            // fragment, and position 3 passes 2 to MXCategoryFragment.Instance.
            BaseFragment baseFragment = null;
            switch (position)
            {
                case 0:
                    baseFragment = new Tab1JingXuanFragment();
                    break;
                case 1:
                    baseFragment = new Tab1TJFragment();
                    break;
                case 2:
                    baseFragment = new Tab1RankFragment();
                    break;
                case 3:
                    baseFragment = MXCategoryFragment.Instance(2);
                    break;
            }

            return baseFragment;
        }
    }
}
