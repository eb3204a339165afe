/*
 * Shows a book's table of contents as two tabs. onCreate reads the book and the optional current
 * chapter from the intent that Instance builds, sets up the toolbar and status bar, then attaches
 * SimpleFragmentPagerAdapter to the ViewPager and links the tabs to it. The adapter reads the
 * activity's tabTitles, mBook and mChapter, so all three must be set before it is attached. Tab 0
 * gets the directory fragment with book and chapter; tab 1 gets the bookmark fragment with the
 * book only.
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

import com.api.bb.BBNovel;
import com.api.content.Chapter;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;

/**
 * A book's table of contents: its chapter directory and its bookmarks, in two tabs.
 */
public class ReadsIndexActivity extends BaseAppCompatActivity {
    private String[] tabTitles = null;
    private BBNovel mBook;
    private Chapter mChapter;

    /**
     * The chapter being read, if any, travels as its id and name.
     */
    public static Intent Instance(Context context, BBNovel book, Chapter chapter) {
        Intent intent = new Intent(context, ReadsIndexActivity.class);
        // NEW_TASK lets a non-activity context start this screen; CLEAR_TOP closes any activities
        // stacked above an existing instance in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book_data", book);
        // The chapter is sent as two strings, not as an object; onCreate rebuilds a new Chapter
        // from them. A null chapter adds neither extra, so mChapter stays null.
        if (chapter != null) {
            intent.putExtra("chapter_id", chapter.getId());
            intent.putExtra("chapter_name", chapter.getName());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reads_index);
        mBook = (BBNovel) getIntent().getSerializableExtra("book_data");
        if (getIntent().hasExtra("chapter_id")) {
            mChapter = new Chapter();
            mChapter.setId(getIntent().getStringExtra("chapter_id"));
            mChapter.setName(getIntent().getStringExtra("chapter_name"));
        }
        tabTitles = new String[]{"目录", "书签"};
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A missing book extra leaves mBook null; the title becomes empty, and the fragments still
        // receive the null book.
        setTitle(mBook != null ? mBook.getName() : "");
        // If there is no support action bar, the exception is logged and the screen goes on
        // without the up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must follow setContentView: on API 19-20 it marks the layout's first child to fit system
        // windows and adds the coloured view to the content.
        StatusBarCompat.compat(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new SimpleFragmentPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Fixed mode gives both tabs an equal share of the width.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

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
            if (position == 0) {
                // Position 0 is the chapter directory; every other position falls through to the
                // bookmarks.
                return BookCategoryPageContentFragment.Instance(mBook, mChapter);
            }
            return BookMarkPageContentFragment.Instance(mBook);
        }
    }
}
