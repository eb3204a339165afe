/*
 * Follows the shelf's sync button into the store and walks its tabs: bundled home picks, daily new
 * books, rankings and the category and channel tiles, then checks that a tapped book opens its
 * detail screen with its id. The store count saved in settings must read 1 after this single
 * opening.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.api.bb.BBNovel;
import com.api.bb.HomeData;
import com.braletor.StoreTestBase;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.app.util.AppSettings;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookCityTest extends StoreTestBase {

    @Test
    public void theShelfOpensTheStoreWithHomePicksRankingsAndCategories() throws Exception {
        putRows("B_DailyNewBook", rows(novel("21__501", "每日新书甲", "甲作者", 1)));
        putRows("B_RankRecommend", rows(novel("21__601", "人气榜书", "乙作者", 2).put("order2", 1),
                novel("21__602", "下载榜书", "丙作者", 3).put("order2", 2)));

        XWFrameActivity shelf = launchShelf();
        shelf.findViewById(R.id.btn_app_sync).performClick();
        final X_BookCityActivity store = startNext(X_BookCityActivity.class);
        assertEquals(1, AppSettings.getInstance().getBookStoreCnt());

        // home: three of the bundled boys' picks
        int shownPicks = 0;
        // Counts how many titles of the bundled default boys' picks are on screen; exactly three
        // of them must show.
        for (BBNovel book : HomeData.newDefault().boyRecommends) {
            shownPicks += shows(store, book.title) ? 1 : 0;
        }
        assertEquals(3, shownPicks);

        tapTab(store, 0, 1);
        idleUntil(() -> shows(store, "每日新书甲"), 10000);

        tapTab(store, 0, 2);
        idleUntil(() -> shows(store, "人气榜书"), 10000);
        // Only the row whose order2 is 1 shows on this tab; the order2 2 row does not.
        assertFalse(shows(store, "下载榜书"));

        tapTab(store, 0, 3);
        assertTrue(shows(store, "热辣爽文馆"));
        assertTrue(shows(store, "言情"));

        tapTab(store, 0, 1);
        tap(store, "每日新书甲");
        Intent detail = shadowOf(store.getApplication()).getNextStartedActivity();
        assertEquals(XWNovelDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the tapped row's id as book_id.
        assertEquals("21__501", detail.getStringExtra("book_id"));
    }
}
