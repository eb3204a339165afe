/*
 * Checks that the ranking list reached through the bookstore lists only the matching rows of the
 * "B_JJBook" table, newest first, ten to a page. The test fills that table and a second table with
 * rows of the same shape. It then walks from the shelf into the store, through two tabs and a
 * category entry, and checks the first page and the page added by scrolling.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;

import com.braletor.StoreTestBase;
import com.braletor.read.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class X_JJ3BookListActivityTest extends StoreTestBase {

    @Test
    public void aRankingCategoryListsTheJJTableOfThatCategoryNewestFirst() throws Exception {
        List<JSONObject> books = new ArrayList<>();
        // Eleven books, dated from day 10 to day 20 of one month, all with 1 as the last novel()
        // argument.
        for (int day = 10; day <= 20; day++) {
            books.add(novel("9__3" + day, "重生书" + day, "甲", 1).put("updateDate", "2019-05-" + day));
        }
        // Differs from the eleven in its last novel() argument and must not be listed, although it
        // is newer than all of them.
        books.add(novel("9__399", "穿越书", "丙", 0).put("updateDate", "2019-06-01"));
        putRows("B_JJBook", rows(books.toArray(new JSONObject[0])));
        // a table of the same shape that the source's own table must not be confused with
        putRows("BBNovel", rows(novel("9__398", "别表的重生书", "丁", 1).put("updateDate", "2019-07-01")));

        // The path a user takes: sync on the shelf opens the store, then two tabs are chosen and
        // the "重生小说" entry is tapped.
        launchShelf().findViewById(R.id.btn_app_sync).performClick();
        X_BookCityActivity store = startNext(X_BookCityActivity.class);
        tapTab(store, 0, 2);
        tapTab(store, 1, 3);
        tap(store, "重生小说");

        // the first tab, newest: a page of the ten newest, newest first; the oldest comes with the next page
        X_JJ3BookListActivity list = startNext(X_JJ3BookListActivity.class);
        final RecyclerView newest = shownList(list);
        // The first page holds the ten newest, days 20 down to 11, so day 10 must be missing.
        idleUntil(() -> newest.getAdapter().getItemCount() == 10, 10000);
        List<String> names = rowNames(newest);
        assertEquals("重生书20", names.get(0));
        assertFalse(names.contains("重生书10"));
        scrollToEnd(newest);
        // Scrolling to the end loads the next page, which holds only day 10, at position 10.
        idleUntil(() -> newest.getAdapter().getItemCount() == 11, 10000);
        assertEquals("重生书10", rowNames(newest).get(10));
        assertFalse(rowNames(newest).contains("穿越书"));
        assertFalse(rowNames(newest).contains("别表的重生书"));
    }
}
