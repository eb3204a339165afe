/*
 * Robolectric tests of book search against rows put into the search tables. search() types a key,
 * taps search and waits until the result screen lists the given number of matches plus every
 * recommended book. history() reads the key chips the screen shows. The tests cover title search
 * across tables and the kept key history, the empty key and author mode, and paging five matches
 * at a time, with recommendations after the last table.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braletor.StoreTestBase;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.read.R;
import com.brimeto.base.rank.BaseBook;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class X_SearchActivityTest extends StoreTestBase {

    @Test
    public void theStoreSearchesTitlesAcrossTheSearchTablesAndKeepsTheKey() throws Exception {
        // "剑" is in three titles over two tables; "山河" lacks it.
        putRows("B_D1DBook", rows(novel("3__501", "山河剑", "甲", 0), novel("3__502", "剑心", "乙", 0),
                novel("3__503", "山河", "丙", 0)));
        putRows("B_JJBook", rows(novel("9__504", "问剑", "丁", 0)));

        launchShelf().findViewById(R.id.btn_app_sync).performClick();
        X_BookCityActivity store = startNext(X_BookCityActivity.class);
        tap(store.findViewById(R.id.btnRight));
        X_SearchActivity search = startNext(X_SearchActivity.class);
        List<String> found = search(search, "剑", 3);

        // Only the set of the first three names is compared, since the order between tables is not
        // checked, and the recommendations follow the matches.
        assertEquals(new HashSet<>(Arrays.asList("山河剑", "剑心", "问剑")), new HashSet<>(found.subList(0, 3)));
        assertEquals(recommended(), new HashSet<>(found.subList(3, found.size())));
        assertEquals(Collections.singletonList("剑"), history(search));

        // Leaving the screen is what must save the key to the settings, where a new search screen
        // reads it back.
        leave(search);
        assertEquals(Collections.singletonList("剑"), AppSettings.getInstance().getSearchKey());
        tap(store.findViewById(R.id.btnRight));
        X_SearchActivity again = startNext(X_SearchActivity.class);
        assertEquals(Collections.singletonList("剑"), history(again));

        // a cleared history stays cleared
        tap(again.findViewById(R.id.iv_delete_search));
        leave(again);
        tap(store.findViewById(R.id.btnRight));
        assertEquals(Collections.emptyList(), history(startNext(X_SearchActivity.class)));
    }

    @Test
    public void anEmptyKeyIsRefusedAndTheAuthorModeSearchesAuthors() throws Exception {
        putRows("B_BXGBook", rows(novel("4__601", "甲的书", "甲", 0), novel("4__602", "乙写甲", "乙", 0)));
        X_SearchActivity search = start(X_SearchActivity.Instance(app()), X_SearchActivity.class);

        // With no key typed, the search is refused with a toast and no result screen is started.
        tap(search.findViewById(R.id.iv_search));
        assertEquals(app().getString(R.string.hint_search_kw_tip), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search.getApplication()).getNextStartedActivity());

        // Author mode matches the author field: "甲的书" has author "甲", while "乙写甲" has "甲" only in
        // its title and must not be found.
        tap(search.findViewById(R.id.rb_mode_author));
        List<String> found = search(search, "甲", 1);
        assertEquals("甲的书", found.get(0));
        assertFalse(found.contains("乙写甲"));
    }

    @Test
    public void resultsComeFiveAPageTableAfterTableThenTheRecommendations() throws Exception {
        // Seven matches in the first table and one in the second, so paging five at a time must
        // cross into the next table.
        List<JSONObject> first = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            first.add(novel("4__70" + i, "星" + i, "甲", 0));
        }
        putRows("B_BXGBook", rows(first.toArray(new JSONObject[0])));
        putRows("B_D1DBook", rows(novel("3__708", "星8", "乙", 0)));
        X_SearchActivity search = start(X_SearchActivity.Instance(app()), X_SearchActivity.class);

        ((TextView) search.findViewById(R.id.edit_input)).setText("星");
        tap(search.findViewById(R.id.iv_search));
        final RecyclerView list = resultList();
        // The first page holds five of the seven matches from "B_BXGBook".
        idleUntil(() -> list.getAdapter().getItemCount() == 5, 10000);
        scrollToEnd(list);
        // After scrolling: 5 + 2 more from the first table + 1 from "B_D1DBook" = 8 matches, then
        // the recommendations.
        final int all = 8 + recommended().size();
        idleUntil(() -> list.getAdapter().getItemCount() == all, 10000);
        List<String> found = rowNames(list);
        // The eight names are all different, so no row came twice, and "星8" from the second table
        // is among them.
        assertEquals(8, new HashSet<>(found.subList(0, 8)).size());
        assertTrue(found.subList(0, 8).contains("星8"));

        // nothing matches: the recommendations alone
        ((TextView) search.findViewById(R.id.edit_input)).setText("不存在的书");
        tap(search.findViewById(R.id.iv_search));
        final RecyclerView none = resultList();
        // With no match in any table, the list must hold the recommended books alone.
        idleUntil(() -> none.getAdapter().getItemCount() > 0, 10000);
        assertEquals(recommended(), new HashSet<>(rowNames(none)));
        // nothing more can come: a drag to the end adds no second batch
        scrollToEnd(none);
        // Both waits run so that any page the scroll asked for would have arrived before the count
        // is checked.
        settleStore();
        settle();
        assertEquals(recommended().size(), none.getAdapter().getItemCount());
    }

    /**
     * Types the key, taps the search button, and gives the names of the results once all tables
     * answered: the matches, then the recommendations.
     */
    private static List<String> search(X_SearchActivity search, String key, int matches) throws Exception {
        ((TextView) search.findViewById(R.id.edit_input)).setText(key);
        tap(search.findViewById(R.id.iv_search));
        final RecyclerView list = resultList();
        // The wait needs the full count, matches plus all recommendations, because the
        // recommendations come only after every table has answered.
        final int all = matches + recommended().size();
        idleUntil(() -> list.getAdapter().getItemCount() == all, 10000);
        return rowNames(list);
    }

    /** The keys of the search history that the screen shows. */
    private static List<String> history(X_SearchActivity search) {
        List<String> keys = new ArrayList<>();
        // A hidden history area gives an empty list, whatever chips it may still hold.
        if (search.findViewById(R.id.v_search_records).getVisibility() == View.VISIBLE) {
            ViewGroup chips = (ViewGroup) search.findViewById(R.id.v_flowlayout);
            for (int i = 0; i < chips.getChildCount(); i++) {
                // Each chip's text is converted with ContentUtils.t2s before it is compared with
                // the typed key.
                keys.add(ContentUtils.t2s(((TextView) chips.getChildAt(i)).getText().toString()));
            }
        }
        return keys;
    }

    private static RecyclerView resultList() {
        // The result list is taken from the next started result screen, so this must be called
        // once for each search tap.
        X_SearchResultListActivity results = startNext(X_SearchResultListActivity.class);
        return shownList(results);
    }

    /** The recommended books that the app shows when the tables hold no more. */
    private static HashSet<String> recommended() {
        // Compared as a set of titles, since the tests check which books come and not their order.
        HashSet<String> names = new HashSet<>();
        for (BaseBook book : XApp.getInstance().getRecommendBooksList()) {
            names.add(book.title);
        }
        return names;
    }
}
