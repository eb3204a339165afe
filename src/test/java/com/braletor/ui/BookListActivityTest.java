/*
 * Checks how X_BookListActivity pages through a table: ten rows to a page, the next page requested
 * when the list is scrolled to its end, and paging stopped by a short or empty page. One list is
 * opened from a store category, the others straight from a table name.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.braletor.StoreTestBase;
import com.braletor.read.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookListActivityTest extends StoreTestBase {

    @Test
    public void aStoreCategoryListsItsBooksPageByPage() throws Exception {
        List<JSONObject> books = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            // Twelve romance rows get rateUp 99 down to 88, so the best ten are 言情书1 to 言情书10, and
            // 言情书11 and 12 come on the second page.
            books.add(novel("21__7" + (10 + i), "言情书" + i, "作者" + i, 0).put("category", "言情").put("rateUp", 100 - i));
        }
        // The one other-category row has the highest rateUp, 500, so it checks that the list keeps
        // to the tapped category.
        books.add(novel("21__799", "都市书", "作者", 1).put("category", "都市").put("rateUp", 500));
        putRows("B_D1DLaBook", rows(books.toArray(new JSONObject[0])));

        launchShelf().findViewById(R.id.btn_app_sync).performClick();
        X_BookCityActivity store = startNext(X_BookCityActivity.class);
        tapTab(store, 0, 3);
        tap(store, "言情");
        final X_BookListActivity list = startNext(X_BookListActivity.class);
        final RecyclerView rows = shownList(list);

        idleUntil(() -> rows.getAdapter().getItemCount() == 10, 10000);
        assertTrue(shows(list, "言情"));
        // the first page holds the ten best rated of the category
        assertFalse(rowNames(rows).contains("言情书11"));
        assertFalse(rowNames(rows).contains("都市书"));

        scrollToEnd(rows);
        idleUntil(() -> rows.getAdapter().getItemCount() == 12, 10000);
        // Twelve distinct names mean the second page added only the two missing rows.
        assertEquals(12, new HashSet<>(rowNames(rows)).size());
        assertFalse(rowNames(rows).contains("都市书"));
    }

    @Test
    public void loadMoreAsksForTheNextPageUntilTheTableIsDone() throws Exception {
        List<JSONObject> books = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            books.add(novel("21__8" + (10 + i), "新书" + i, "作者" + i, 0).put("updateDate", "2019-01-" + (10 + i)));
        }
        putRows("B_NewBook", rows(books.toArray(new JSONObject[0])));
        // A second table holds only the first 20 of the same rows, so its paging ends on an empty
        // page.
        putRows("XRecommend", rows(books.subList(0, 20).toArray(new JSONObject[0])));

        // 25 rows: pages of 10, 10 and 5; the short page ends paging
        final RecyclerView rows = open("B_NewBook");
        idleUntil(() -> rows.getAdapter().getItemCount() == 10, 10000);
        scrollToEnd(rows);
        idleUntil(() -> rows.getAdapter().getItemCount() == 20, 10000);
        scrollToEnd(rows);
        idleUntil(() -> rows.getAdapter().getItemCount() == 25, 10000);
        assertEquals(25, new HashSet<>(rowNames(rows)).size());
        scrollToEnd(rows);
        // After a short page of 5 a further scroll must not load anything, so the count stays at
        // 25.
        settle();
        assertEquals(25, rows.getAdapter().getItemCount());

        // 20 rows: the third page comes back empty and the list says there is no more
        final RecyclerView picks = open("XRecommend");
        idleUntil(() -> picks.getAdapter().getItemCount() == 10, 10000);
        scrollToEnd(picks);
        idleUntil(() -> picks.getAdapter().getItemCount() == 20, 10000);
        scrollToEnd(picks);
        // The end of the 20-row table is seen only through the no-more-data toast, waited on for
        // ten seconds.
        idleUntil(() -> app().getString(R.string.hint_no_more_data).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(20, new HashSet<>(rowNames(picks)).size());
    }

    /** The list of a cloud table, as the store's home rank tiles open it. */
    private static RecyclerView open(String table) {
        return shownList(start(X_BookListActivity.Instance(app(), table, table, "-updateDate", "", false),
                X_BookListActivity.class));
    }
}
