/*
 * Checks the channel that X_CoolWebSiteActivity shows, reached from two store tiles that set it up
 * for different sources. The first test opens it from one tile, waits for its first two tabs to
 * fill and follows a category to its book list; the second opens it from the other tile and checks
 * that its category list reads only that tile's source.
 */
package com.braletor.store.content.cool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.braletor.StoreTestBase;
import com.braletor.read.R;
import com.braletor.ui.XWFrameActivity;
import com.braletor.ui.X_BookCityActivity;
import com.braletor.ui.X_BookListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class X_CoolWebSiteActivityTest extends StoreTestBase {

    @Test
    public void theStoreOpensTheCoolChannelWithItsListsAndCategories() throws Exception {
        putRows("BB_CoolHot", rows(novel("4__101", "热门爽文", "甲", 0)));
        putRows("B_CoolJingXuan", rows(novel("4__102", "排行爽文", "乙", 0)));
        putRows("B_BXGBook", rows(novel("4__103", "武侠书", "丙", 2), novel("4__104", "都市书", "丁", 0)));

        launchShelf().findViewById(R.id.btn_app_sync).performClick();
        X_BookCityActivity store = startNext(X_BookCityActivity.class);
        tapTab(store, 0, 3);
        tap(store, "热辣爽文馆");

        final X_CoolWebSiteActivity channel = startNext(X_CoolWebSiteActivity.class);
        // The first two tabs fill asynchronously, so each is waited on before moving on.
        idleUntil(() -> shows(channel, "热门爽文"), 10000);
        tapTab(channel, 0, 1);
        idleUntil(() -> shows(channel, "排行爽文"), 10000);

        // this tile's categories are source 4's, each a list of that source's table
        tapTab(channel, 0, 2);
        tap(channel, "武侠修真");
        // Of the two B_BXGBook rows only 武侠书 falls in this category.
        assertEquals(Collections.singletonList("武侠书"), names(startNext(X_BookListActivity.class)));
    }

    @Test
    public void theHomeTileOpensTheChannelOfSourceFive() throws Exception {
        putRows("B_FFBook", rows(novel("5__101", "玄幻书", "甲", 1), novel("5__102", "言情书", "乙", 0)));
        // A source-4 row is seeded as well, so the category list below shows that this tile reads
        // only its own source's table.
        putRows("B_BXGBook", rows(novel("4__105", "另一源的玄幻书", "丙", 1)));

        XWFrameActivity shelf = launchShelf();
        shelf.findViewById(R.id.btn_app_sync).performClick();
        X_BookCityActivity store = startNext(X_BookCityActivity.class);
        tap(store, "爽文馆");

        X_CoolWebSiteActivity channel = startNext(X_CoolWebSiteActivity.class);
        tapTab(channel, 0, 2);
        assertTrue(shows(channel, "玄幻魔法"));
        tap(channel, "玄幻魔法");
        // Only the source-5 row 玄幻书 is listed; 言情书 and the other source's book are not.
        assertEquals(Collections.singletonList("玄幻书"), names(startNext(X_BookListActivity.class)));
    }

    private static List<String> names(final X_BookListActivity list) throws Exception {
        final RecyclerView rows = shownList(list);
        // Waits for a first row so the names are read after loading.
        idleUntil(() -> rows.getAdapter().getItemCount() > 0, 10000);
        return rowNames(rows);
    }
}
