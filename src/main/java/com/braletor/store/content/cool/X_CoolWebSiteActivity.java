/*
 * Hosts a three-tab screen: a ViewPager whose inner adapter creates each page's fragment on
 * demand, a TabLayout bound to that pager, and a toolbar title that follows the selected tab. The
 * launch intent carries an "isFF" boolean. onCreate reads it into a field that decides which
 * category fragment the third page receives. tabTitles is an instance array assigned in onCreate
 * and read by the adapter for both page count and titles, so the adapter must not be asked for
 * pages before that assignment. The selected page is saved and restored under POSITION.
 */
package com.braletor.store.content.cool;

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
import com.braletor.read.XCommonListFragment;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.ui.BaseFragment;
import com.braletor.ui.X_SearchActivity;

import java.util.HashMap;

public class X_CoolWebSiteActivity extends BaseAppCompatActivity implements TabLayout.OnTabSelectedListener {

    Toolbar toolbar = null;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SimpleFragmentPagerAdapter pagerAdapter;

    private static final String POSITION = "tab_position";

    /**
     * Comes from the intent extra. It is true when the activity is launched through the
     * one-argument Instance.
     */
    private boolean isFF;

    /**
     * Same as calling Instance(ctx, true).
     */
    public static Intent Instance(Context ctx) {
        Intent intent = new Intent(ctx, X_CoolWebSiteActivity.class);
        intent.putExtra("isFF", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent Instance(Context ctx, boolean isFF) {
        Intent intent = new Intent(ctx, X_CoolWebSiteActivity.class);
        intent.putExtra("isFF", isFF);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Stays null until onCreate runs. The adapter's getCount dereferences it.
     */
    private String[] tabTitles = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before the adapter is created, because setOffscreenPageLimit and the
        // adapter both read its length.
        tabTitles = new String[]{"精选", "排行", "分类"};
        setContentView(R.layout.wm_sub_main_act);

        // Defaults to false when the intent lacks the extra.
        isFF = getIntent().getBooleanExtra("isFF", false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // If the action bar call throws, the stack trace is printed and setup continues without
        // the up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                X_CoolWebSiteActivity.this.finish();
            }
        });

        findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                X_CoolWebSiteActivity.this.startActivity(X_SearchActivity.Instance(X_CoolWebSiteActivity.this.getApplicationContext()));
            }
        });


        // Create an adapter that knows which fragment should be shown on each page
        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), this);

        // Find the view pager that will allow the user to swipe between fragments
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Three titles plus one gives a limit of 4. That is more than the other two pages, so all
        // three stay alive.
        viewPager.setOffscreenPageLimit(tabTitles.length + 1);

        // Set the adapter onto the view pager
        viewPager.setAdapter(pagerAdapter);

        // Find the tab layout that shows the tabs
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        StatusBarCompat.compat(this);


        String title = tabTitles[0];
        boolean isLan = AppSettings.getInstance().isTransLanMode();
        toolbar.setTitle(isLan ? ContentUtils.s2t(title) : title);

    }

    @Override
    public void onResume() {

        // Each resume, including the first one after onCreate, replaces the per-tab title with
        // this fixed name.
        String titleStr = "爽文馆";

        boolean isLan = AppSettings.getInstance().isTransLanMode();
        if (!TextUtils.isEmpty(titleStr)) {
            toolbar.setTitle(isLan ? ContentUtils.s2t(titleStr) : titleStr);
        }

        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The tab layout is bound to the pager, so its selected index is the current page.
        bundle.putInt(POSITION, tabLayout.getSelectedTabPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // A missing key yields 0, which falls back to the first page.
        viewPager.setCurrentItem(bundle.getInt(POSITION));
    }

    @Override
    public void onTabReselected(TabLayout.Tab arg0) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab arg0) {
        viewPager.setCurrentItem(arg0.getPosition());

        String title = tabTitles[arg0.getPosition()];
        boolean isLan = AppSettings.getInstance().isTransLanMode();
        toolbar.setTitle(isLan ? ContentUtils.s2t(title) : title);

        // The search button is visible for positions 0, 1 and 2, and hidden for any other
        // position.
        if (arg0.getPosition() == 0 || arg0.getPosition() == 1 || arg0.getPosition() == 2) {
            findViewById(R.id.btnRight).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnRight).setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab arg0) {

    }


    /**
     * This is an inner class, not a static one, so it reads the activity's tabTitles and isFF
     * directly.
     */
    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private Context context;
        private FragmentManager manager;

        public SimpleFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            manager = fm;
            this.context = context;
        }


        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            boolean isLan = AppSettings.getInstance().isTransLanMode();
            return isLan ? ContentUtils.s2t(tabTitles[position]) : tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built on each call. FragmentStatePagerAdapter calls getItem only
            // when it holds no live fragment for that position. A position outside 0 to 2 returns
            // null.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    // Each list page is built from a source name, an empty parameter map and an
                    // ordering string.
                    fragment = (XCommonListFragment.InstanceWithParamsWithOrder("BB_CoolHot", new HashMap<>(), "-updatedAt"));
                    break;
                case 1:
                    fragment = (XCommonListFragment.InstanceWithParamsWithOrder("B_CoolJingXuan", new HashMap<>(), "-rateUp"));
                    break;

                case 2: {
                    // isFF chooses which argument is passed: true gives 5, false gives 6.
                    fragment = (MXCategoryFragment.Instance(isFF ? 5 : 6));
                    break;
                }
            }

            return fragment;

        }


    }

}
