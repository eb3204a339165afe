/*
 * Checks the BL channel end to end under Robolectric: rows are seeded into named tables, the
 * channel is reached from the shelf's sync button through the store's tile, and each check waits
 * with idleUntil because the lists fill asynchronously. One test follows a section, its more-list,
 * a category and a tag to the screens they start; the other checks that sections arrive five to a
 * page as the list scrolls.
 */
package com.braletor.store.content.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.braletor.StoreTestBase;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.read.R;
import com.braletor.ui.X_BookCityActivity;
import com.braletor.ui.X_BookListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class X_XBLActivityTest extends StoreTestBase {

    @Test
    public void theStoreOpensTheBLChannelWithItsSectionsCategoriesAndTags() throws Exception {
        putRows("BLWKSection", rows(section(1, "本周热门", novel("18__101", "青石巷", "甲", 1))));
        putRows("B_18Book", rows(
                novel("18__201", "古代书", "乙", 1).put("tags", "古典名著,年下"),
                novel("18__202", "都市书", "丙", 0).put("tags", "异世大陆,HE"),
                novel("18__203", "另一本都市书", "丁", 0).put("tags", "穿越")));
        putRows("BLWKSecLib", rows(novel("18__301", "大家在看甲", "戊", 0).put("order", 2),
                novel("18__302", "大家在看乙", "己", 0).put("order", 1)));

        launchShelf().findViewById(R.id.btn_app_sync).performClick();
        X_BookCityActivity store = startNext(X_BookCityActivity.class);
        tapTab(store, 0, 3);
        tap(store, "耽美馆");

        final X_XBLActivity channel = startNext(X_XBLActivity.class);
        // Section rows load asynchronously, so the test waits up to ten seconds before asserting
        // on them.
        idleUntil(() -> shows(channel, "青石巷"), 10000);
        assertTrue(shows(channel, "本周热门"));
        tap(channel, "青石巷");
        Intent detail = shadowOf(channel.getApplication()).getNextStartedActivity();
        assertEquals(XWNovelDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("18__101", detail.getStringExtra("book_id"));
        // a section's "more": the library of books that everybody reads
        tap(channel, "更多");
        // Compared as sets, so the order field given to each row does not matter.
        assertEquals(new HashSet<>(Arrays.asList("大家在看甲", "大家在看乙")),
                new HashSet<>(names(startNext(X_BookListActivity.class))));

        // categories: source 18's, each a list of its table by category id
        tapTab(channel, 0, 1);
        tap(channel, "古代架空");
        assertEquals(Collections.singletonList("古代书"), names(startNext(X_BookListActivity.class)));

        // tags: a list of the books whose tags hold the tag
        tapTab(channel, 0, 2);
        tap(channel, "异世大陆");
        // Only 都市书 has 异世大陆 in its tags string, 异世大陆,HE; the other two rows carry different tags,
        // so the list holds one name.
        assertEquals(Collections.singletonList("都市书"), names(startNext(X_BookListActivity.class)));
        leave(channel);
        assertTrue(channel.isDestroyed());
    }

    @Test
    public void sectionsComeFiveAPage() throws Exception {
        List<JSONObject> sections = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            // Each section gets a distinct title and one book, so each makes exactly two list
            // items.
            sections.add(section(i, "栏目" + i, novel("18__10" + i, "书" + i, "甲", 1)));
        }
        putRows("BLWKSection", rows(sections.toArray(new JSONObject[0])));

        X_XBLActivity channel = start(X_XBLActivity.Instance(app()), X_XBLActivity.class);
        final RecyclerView list = shownList(channel);
        // a section's title row, then its books
        idleUntil(() -> list.getAdapter().getItemCount() == 10, 10000);
        scrollToEnd(list);
        idleUntil(() -> list.getAdapter().getItemCount() == 14, 10000);
        // Seven distinct names show that the second page brought new sections rather than
        // repeating the first ones.
        assertEquals(7, new HashSet<>(rowNames(list)).size());
    }

    private static JSONObject section(int id, String title, JSONObject... books) throws JSONException {
        // The section's books go into a JSONArray under dataList beside its id and title.
        return new JSONObject().put("id", id).put("title", title).put("dataList", new JSONArray(rows(books)));
    }

    private static List<String> names(final X_BookListActivity list) throws Exception {
        final RecyclerView rows = shownList(list);
        // Waiting for a first row keeps a list that is still loading from reading as empty.
        idleUntil(() -> rows.getAdapter().getItemCount() > 0, 10000);
        return rowNames(rows);
    }
}
