/*
 * Hosts three tabbed list pages under a toolbar whose title follows the selected tab. tabTitles
 * drives the pager's page count and labels, the tabs that setupWithViewPager builds, and the
 * toolbar title set in onCreate, onResume and onTabSelected. Each title is passed through
 * ContentUtils.s2t when AppSettings reports isTransLanMode. The selected tab position is written
 * out in onSaveInstanceState and read back in onRestoreInstanceState. The navigation button
 * finishes the activity, and btnRight opens the search screen.
 */
package com.braletor.store.content.girl;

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
import com.braletor.read.R;
import com.braletor.read.XCommonListFragment;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.ui.X_SearchActivity;

public class X_XGirlActivity extends BaseAppCompatActivity implements
		TabLayout.OnTabSelectedListener {

	/**
	 * Bundle key under which the selected tab position is saved and restored.
	 */
	private static final String POSITION = "tab_position";
	private SimpleFragmentPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private boolean isFF;

	/**
	 * NEW_TASK lets a non-activity context start this screen; CLEAR_TOP clears anything stacked
	 * above an existing instance in the task instead of stacking another copy.
	 */
	public static Intent Instance(Context context) {
		Intent intent = new Intent(context, X_XGirlActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Assigned in onCreate and read by onResume and onTabSelected, which both run after it.
	 */
	Toolbar toolbar = null;
	private String[] tabTitles = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before the adapter is created, because getCount and getPageTitle read this
		// array; its order fixes which page each index gets.
		tabTitles=new String[]{"精选","排行","分类"};
		setContentView(R.layout.wm_sub_main_act);

		isFF = getIntent().getBooleanExtra("isFF", false);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// If no action bar is returned, the exception is logged and setup carries on.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		StatusBarCompat.compat(this);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnRight).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(X_SearchActivity
								.Instance(getApplicationContext()));
					}
				});
		pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(),
				this);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// A limit of 4 is larger than the three pages, so every page stays alive once it has been
		// created.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(pagerAdapter);
		tabLayout = (android.support.design.widget.TabLayout) 
				findViewById(R.id.sliding_tabs);
		tabLayout.setOnTabSelectedListener(this);

		tabLayout.setupWithViewPager(viewPager);
		// 1 is TabLayout.MODE_FIXED, so the tabs share the bar's width.
		tabLayout.setTabMode(1);
		StatusBarCompat.compat(this);
		// The pager starts at item 0, so the first tab's title is shown until a tab is selected.
		String tab = tabTitles[0];
		String title = AppSettings.getInstance().isTransLanMode() ? ContentUtils
				.s2t(tab) : tab;
		toolbar.setTitle(title);

	}

	@Override
	public void onResume() {
		// Runs on every resume and shows the title of the tab currently selected in the pager.
		final String tabTitle = tabTitles[viewPager.getCurrentItem()];
		final boolean isTransLanMode = AppSettings.getInstance()
				.isTransLanMode();
		if (!TextUtils.isEmpty(tabTitle)) {
			toolbar.setTitle(isTransLanMode ? ContentUtils.s2t(tabTitle)
					: tabTitle);
		}
		super.onResume();

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(POSITION, tabLayout.getSelectedTabPosition());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getInt returns 0 when the key is absent. This runs before onResume, so the restored
		// page's title is the one shown.
		int position = savedInstanceState.getInt(POSITION);
		viewPager.setCurrentItem(position);
	}

	/**
	 * Inner class, so it reads the outer tabTitles for its count and labels.
	 */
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
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// setupWithViewPager uses these strings as the tab labels.
			return AppSettings.getInstance().isTransLanMode() ?

			ContentUtils.s2t(tabTitles[position]) : tabTitles[position];
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;
			// Each page is an XCommonListFragment built from the string passed to Instance.
			switch (position) {

			case 0:

				fragment = XCommonListFragment.Instance("BXGJingxuan");
				break;
			case 1:

				fragment = XCommonListFragment.Instance("WMLove");
				break;
			case 2:
				fragment = XCommonListFragment.Instance("WMLove");
				break;

			}
			return fragment;
		}

	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// Keeps the pager in step with a tapped tab and retitles the toolbar.
		viewPager.setCurrentItem(tab.getPosition());

		toolbar
				.setTitle(AppSettings.getInstance().isTransLanMode() ? ContentUtils
						.s2t(tabTitles[tab.getPosition()]) : tabTitles[tab
						.getPosition()]);
		if(tab.getPosition()==0||tab.getPosition()==1||tab.getPosition()==2){
		findViewById(R.id.btnRight).setVisibility(View.VISIBLE);

		}else{
			findViewById(R.id.btnRight).setVisibility(View.GONE);

		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

}
