/*
 * Drives XWNovelDetailActivity through the screens a user passes and the intents callers build.
 * The tests cover opening a book from the store, which source supplies the book (cache, intent,
 * loopback site or cloud table), the delayed sync, closing on empty or removed ids, sharing, and
 * the recommendation tiles. Cloud rows are written with putRows. Only the tests that need the
 * loopback sites start them, and stopSites stops them when they were started.
 */
package com.braletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.braletor.StoreTestBase;
import com.braletor.api.util.ContentUtils;
import com.braletor.localserver.LocalServer;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.X_BookCityActivity;
import com.brimeto.base.rank.BaseBook;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class XWNovelDetailActivityTest extends StoreTestBase {

    /**
     * Stays null in tests that start no sites, which is why stopSites checks it first.
     */
    private LocalServer sites;

    @After
    public void stopSites() {
        if (sites != null) {
            sites.stop();
        }
    }

    @Test
    public void aStoreBookOpensItsDetailPageAndIsCached() throws Exception {
        // The words value is set to 86000 so the count shown on the page can be traced to this
        // row. Category 1 is expected to read as 类别：都市.
        putRows("B_DailyNewBook", rows(novel("21__501", "每日新书甲", "甲作者", 1).put("words", 86000)));

        // The shelf's sync button opens the store, and the test expects the store's second top tab
        // to list the B_DailyNewBook rows.
        launchShelf().findViewById(R.id.btn_app_sync).performClick();
        X_BookCityActivity store = startNext(X_BookCityActivity.class);
        tapTab(store, 0, 1);
        // The rows arrive off the main thread, so the main looper runs for up to 10 s until the
        // title shows.
        idleUntil(() -> shows(store, "每日新书甲"), 10000);
        tap(store, "每日新书甲");

        XWNovelDetailActivity detail = startNext(XWNovelDetailActivity.class);
        assertTrue(shows(detail, "每日新书甲"));
        assertTrue(shows(detail, "甲作者"));
        assertTrue(shows(detail, "86000"));
        assertTrue(shows(detail, "类别：都市"));
        assertTrue(shows(detail, "最后更新:2019-03-05"));
        assertTrue(shows(detail, detail.getString(R.string.xw_download_offline_pay)));
        // Opening the page is expected to leave the book in the database cache under its id.
        assertEquals("每日新书甲", XApp.getInstance().getDBHelper().getCacheBook("21__501").title);
    }

    @Test
    public void theBookComesFromTheCacheThenTheIntentThenSiteAndStoreInTheSourcesOrder() throws Exception {
        sites = startSites();
        // Store titles carry a 店里的 prefix or name that the site's pages lack, so the name shown
        // tells which source answered. Source 3 reads B_D1DBook and source 4 reads B_BXGBook.
        putRows("B_D1DBook", rows(novel("3__1001", "店里的山间小记", "甲", 0), novel("3__1099", "只在店里的书", "乙", 0)));
        putRows("B_BXGBook", rows(novel("4__2001", "店里的书2001", "丙", 0)));

        // source 3: the site first, the store when the site has not the book
        assertEquals("山间小记", shownName(byId("3__1001")));
        assertEquals("只在店里的书", shownName(byId("3__1099")));
        // source 4: the store first, the site when the store has not the book
        assertEquals("店里的书2001", shownName(byId("4__2001")));
        // 4__2002 has no store row, so its title can only come from the site.
        assertEquals("站上的书2002", shownName(byId("4__2002")));

        // a cached book wins over the one the intent carries; an uncached one is taken from the intent
        BBNovel listed = new Gson().fromJson(novel("3__1001", "列表里的旧名", "甲", 0).toString(), BBNovel.class);
        // 3__1001 was cached by the earlier opening of the same id, so the cached site title wins
        // over the name the intent carries.
        assertEquals("山间小记", shownName(XWNovelDetailActivity.Instance(app(), listed)));
        BBNovel fresh = new Gson().fromJson(novel("3__1003", "列表里的书", "丁", 0).toString(), BBNovel.class);
        // 3__1003 was never opened, so nothing is cached for it and the intent's copy is shown.
        assertEquals("列表里的书", shownName(XWNovelDetailActivity.Instance(app(), fresh)));
    }

    @Test
    public void theDetailPagesSyncRefreshesTheCachedBookButPutsNoBookOnTheShelf() throws Exception {
        sites = startSites();
        BBNovel listed = new Gson().fromJson(novel("3__1001", "列表里的旧名", "甲", 0).toString(), BBNovel.class);
        start(XWNovelDetailActivity.Instance(app(), listed), XWNovelDetailActivity.class);

        // the listed copy counts as stale, so the page asks for a sync, which runs two minutes later
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        // The sync runs on a HandlerThread named t_shelf_sync_service, so idling the main looper
        // alone would not run it. The thread is found by name among all live threads, and its own
        // looper is idled once the clock has passed the delay.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "t_shelf_sync_service".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        // The cache now holds the site's title in place of the listed one, while the favourites
        // table has no entry for the book.
        assertEquals("山间小记", XApp.getInstance().getDBHelper().getCacheBook("3__1001").title);
        assertNull(XApp.getInstance().getDBHelper().getFavBookByBookId("3__1001"));
    }

    @Test
    public void anEmptyOrTakenDownIdClosesThePage() throws Exception {
        assertTrue(start(byId(""), XWNovelDetailActivity.class).isFinishing());
        // A row for 8__1 exists in the BBNovel table, yet the page is expected to finish and leave
        // nothing in the cache.
        putRows("BBNovel", rows(novel("8__1", "下架的书", "甲", 0)));
        XWNovelDetailActivity takenDown = start(byId("8__1"), XWNovelDetailActivity.class);
        assertTrue(takenDown.isFinishing());
        assertNull(XApp.getInstance().getDBHelper().getCacheBook("8__1"));
    }

    @Test
    public void theShareMenuSendsTheBookToTheChosenApp() throws Exception {
        // Registers a single activity that takes text/plain ACTION_SEND, so the share submenu is
        // expected to list exactly one app.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND);
        sendText.addDataType("text/plain");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(chat, sendText);

        BBNovel book = new Gson().fromJson(novel("21__502", "分享的书", "甲", 0).toString(), BBNovel.class);
        XWNovelDetailActivity detail = start(XWNovelDetailActivity.Instance(app(), book), XWNovelDetailActivity.class);
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        // a tap on the share action lists the apps that take the text; the user picks the first
        menu.performIdentifierAction(R.id.ab_share, 0);
        SubMenu apps = menu.findItem(R.id.ab_share).getSubMenu();
        assertEquals(1, apps.size());
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);

        Intent sent = shadowOf(detail.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(chat, sent.getComponent());
        // The shared text is 读《title》 followed by the share tip string.
        assertEquals("读《分享的书》" + detail.getString(R.string.ft_share_book_tip), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void youMayAlsoLikeMixesTheCategorysJJBooksWithTheRecommendations() throws Exception {
        List<JSONObject> books = new ArrayList<>();
        Set<String> candidates = new HashSet<>();
        // Adds 21 rows, 9__410 to 9__430, of category 4, and one row of category 5. The candidates
        // also take the bundled recommendations, because the tiles may draw from both.
        for (int i = 10; i < 31; i++) {
            books.add(novel("9__4" + i, "同类书" + i, "甲", 4).put("category", "言情小说"));
            candidates.add("同类书" + i);
        }
        books.add(novel("9__499", "别类书", "乙", 5).put("category", "武侠仙侠"));
        putRows("B_JJBook", rows(books.toArray(new JSONObject[0])));
        for (BaseBook recommended : XApp.getInstance().getRecommendBooksList()) {
            candidates.add(recommended.title);
        }

        BBNovel book = new Gson().fromJson(novel("9__400", "本书", "甲", 4).toString(), BBNovel.class);
        final XWNovelDetailActivity detail = start(XWNovelDetailActivity.Instance(app(), book), XWNovelDetailActivity.class);
        // the fetched rows are cached: six of the category's, never another category's
        idleUntil(() -> cachedOf(21) == 6, 10000);
        Set<String> tiles = new HashSet<>();
        for (int id : new int[]{R.id.txt_name1, R.id.txt_name2, R.id.txt_name3}) {
            tiles.add(ContentUtils.t2s(((TextView) detail.findViewById(id)).getText().toString()));
        }
        assertEquals(3, tiles.size());
        assertTrue(candidates.containsAll(tiles));
        // The row of the other category is expected never to reach the cache.
        assertNull(XApp.getInstance().getDBHelper().getCacheBook("9__499"));

        String first = ((TextView) detail.findViewById(R.id.txt_name1)).getText().toString();
        // Tapping the first tile opens a new detail page whose name matches the tile's text.
        tap(detail.findViewById(R.id.v_book1));
        XWNovelDetailActivity next = startNext(XWNovelDetailActivity.class);
        assertEquals(first, ((TextView) next.findViewById(R.id.txt_name)).getText().toString());
    }

    /**
     * Counts the cached ids among 9__4 followed by 10 up to 10+count-1. With 21 that covers 9__410
     * to 9__430, the category rows put above.
     */
    private static int cachedOf(int count) {
        int cached = 0;
        for (int i = 10; i < 10 + count; i++) {
            cached += XApp.getInstance().getDBHelper().getCacheBook("9__4" + i) != null ? 1 : 0;
        }
        return cached;
    }

    /**
     * The sites of the parser rules (loopback port 8765). Another run on this machine may hold the
     * port for a while; the server starts once it is free.
     */
    private static LocalServer startSites() throws Exception {
        // Only a BindException is retried, every 200 ms for up to 120 s. Any other failure ends
        // the test at once.
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return LocalServer.start(8765, "src/main/assets/parsers.json", "src/test/resources/sites");
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** The page as a caller that hands only the id opens it (no book in the intent). */
    private static Intent byId(String id) {
        // Carries no BBNovel extra, so the page must load the book from the id alone, with an
        // empty dir_id.
        return new Intent(app(), XWNovelDetailActivity.class).putExtra("book_id", id).putExtra("dir_id", "")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static String shownName(Intent intent) throws Exception {
        final XWNovelDetailActivity detail = start(intent, XWNovelDetailActivity.class);
        final TextView name = (TextView) detail.findViewById(R.id.txt_name);
        // a site that lacks the book is asked 8 times, 1.5 s apart, before the store is
        idleUntil(() -> name.getText().length() > 0 || detail.isFinishing(), 30000);
        if (name.getText().length() > 0) {
            // a loaded page has no loading dialog over it, and its download button is labelled
            idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 5000);
            assertTrue(shows(detail, detail.getString(R.string.xw_download_offline_pay)));
        }
        // The name is converted back to simplified, so callers compare the same text whatever
        // script the app is set to.
        return ContentUtils.t2s(name.getText().toString());
    }
}
