package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braletor.StoreTestBase;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class X_JJ3BookListActivityTest extends StoreTestBase {

    @Test
    public void aRankingCategoryListsTheJJTableOfThatCategoryNewestFirst() throws Exception {
        putRows("B_JJBook", rows(
                novel("9__301", "旧的重生书", "甲", 1).put("updateDate", "2018-05-01"),
                novel("9__302", "新的重生书", "乙", 1).put("updateDate", "2019-05-01"),
                novel("9__303", "穿越书", "丙", 0).put("updateDate", "2019-06-01")));
        // a table of the same shape that the source's own table must not be confused with
        putRows("BBNovel", rows(novel("9__304", "别表的重生书", "丁", 1)));

        launchShelf().findViewById(R.id.btn_app_sync).performClick();
        X_BookCityActivity store = startNext(X_BookCityActivity.class);
        tapTab(store, 0, 2);
        tapTab(store, 1, 3);
        tap(store, "重生小说");

        final X_JJ3BookListActivity list = startNext(X_JJ3BookListActivity.class);
        idleUntil(() -> shows(list, "旧的重生书"), 10000);
        assertTrue(shownTexts(list).indexOf(asShown("新的重生书")) < shownTexts(list).indexOf(asShown("旧的重生书")));
        assertEquals(-1, shownTexts(list).indexOf(asShown("穿越书")));
        assertEquals(-1, shownTexts(list).indexOf(asShown("别表的重生书")));
    }
}
