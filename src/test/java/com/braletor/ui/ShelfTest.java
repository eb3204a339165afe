/*
 * Opens the shelf screen through the app's launch intent on books written straight into the shelf
 * table, then checks ordering, cover and status badges, the drawer header, the low-storage
 * warning, night mode and each action of the long-press dialog. Each test seeds the table and
 * restarts the shelf sync service before building the screen, so the screen loads what the test
 * wrote. Screens are built through one helper that records their controllers, and the after-test
 * method destroys them in order and stops the local server if a test started it. Cloud account
 * data is put in as rows and pulled in by clicking the drawer header's account button, and the
 * helper waits for the sync toast.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.braletor.AppTestBase;
import com.braletor.PathUtil;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.app.util.AppSettings;
import com.braletor.api.util.ContentUtils;
import com.braletor.content.AccountSyncService;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.db.XWorksDBHelper;
import com.braletor.localserver.LocalServer;
import com.braletor.read.R;
import com.braletor.widget.FTGridView;
import com.brimeto.base.dialog.FavReadsManageDialog;
import com.brimeto.base.rank.BaseBook;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.DraweeView;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shelf screen (XWFrameActivity) as the launcher opens it, on books that an earlier run left
 * in the shelf table, and its long-press dialog (FavReadsManageDialog).
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest extends AppTestBase {

    /**
     * Started only by the tests that need site pages or downloads, because this class does not
     * start the server on its own.
     */
    private LocalServer server;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Closes the screens as leaving the app does (the shelf's onDestroy lets the download service go). */
    @After
    public void closeScreensAndServer() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Idles the main looper after setup so that work the screen posts while starting, such as
     * loading the shelf, has run before the test looks.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Builds a shelf entry whose source type is worked out from the id prefix and whose cover
     * points at the local server; lastReadTime decides the shelf order.
     */
    private static XWorkFavBook book(String id, String name, long lastReadTime) {
        XWorkFavBook book = new XWorkFavBook();
        book.setBookId(id);
        book.setName(name);
        book.setCover("http://127.0.0.1:8765/covers/" + id + ".jpg");
        book.srcType = BookContentFetcherCollection.getBookSrcTypeFromBookId(id);
        book.setLastReadTime(lastReadTime);
        return book;
    }

    /** Puts the books in the shelf table, then loads the shelf as the app's start does. */
    private static void shelfHolds(boolean syncFromSites, XWorkFavBook... books) {
        // The table is cleared first so that books from an earlier test cannot appear; the service
        // is then destroyed, initialised and loaded so that it rereads the new rows.
        XWorksDBHelper db = XApp.getInstance().getDBHelper();
        db.clearFavList();
        db.insert(Arrays.asList(books));
        ShelfDataSyncService.Destroy();
        ShelfDataSyncService.Init();
        ShelfDataSyncService.Load(syncFromSites);
    }

    private XWFrameActivity openApp() {
        Application app = RuntimeEnvironment.getApplication();
        return open(XWFrameActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static FTGridView shelf(XWFrameActivity activity) {
        return (FTGridView) activity.findViewById(R.id.gv_shelf);
    }

    private static View shelfItem(XWFrameActivity activity, int position) {
        FTGridView shelf = shelf(activity);
        // Asks the adapter for a new row view each time (no view to reuse), so the row always
        // reflects the adapter's current data.
        return shelf.getAdapter().getView(position, null, shelf);
    }

    private static String nameAt(XWFrameActivity activity, int position) {
        return ((TextView) shelfItem(activity, position).findViewById(R.id.wgt_bookshelf_item_name_view)).getText().toString();
    }

    /** The uri a Fresco view was last asked to show: its controller names its image request. */
    private static String imageUri(View view) {
        // Takes the text after "uri=" up to the next comma in the controller's string form;
        // returns null when the view has no such request.
        Matcher m = Pattern.compile("uri=([^,]*),").matcher(String.valueOf(((DraweeView<?>) view).getController()));
        return m.find() ? m.group(1) : null;
    }

    private static String badgeAt(XWFrameActivity activity, int position) {
        return imageUri(shelfItem(activity, position).findViewById(R.id.iv_book_status));
    }

    private static String res(int drawable) {
        return UriUtil.getUriForResourceId(drawable).toString();
    }

    /** Text as the app shows it: XMViewUtil turns it to traditional characters in that mode. */
    private static String shown(String text) {
        return AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(text) : text;
    }

    private static FavReadsManageDialog longPress(XWFrameActivity activity, int position) {
        FTGridView shelf = shelf(activity);
        // Calls the long-press listener directly, passing the position as the id, and then idles
        // so that the dialog fragment is added.
        shelf.getOnItemLongClickListener().onItemLongClick(shelf, shelfItem(activity, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is looked up by the fragment tag equal to its class name; null if it was not
        // added.
        return (FavReadsManageDialog) activity.getFragmentManager().findFragmentByTag(FavReadsManageDialog.class.getName());
    }

    /** The showing dialog whose view viewId holds the text, or null. */
    private static Dialog dialogShowing(int viewId, int text) {
        String wanted = RuntimeEnvironment.getApplication().getString(text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that have been dismissed are skipped, so only a dialog still on screen can
            // match.
            View view = dialog.isShowing() ? dialog.findViewById(viewId) : null;
            if (view instanceof TextView && wanted.equals(((TextView) view).getText().toString())) {
                return dialog;
            }
        }
        return null;
    }

    /** The windows the activity's window manager holds; the night mode adds its shade as one. */
    private static int windows(XWFrameActivity activity) {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().size();
    }

    private static View header(XWFrameActivity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    /** The account as the cloud holds it; the drawer header's account button syncs it in. */
    private static void cloudAccount(XWFrameActivity activity, String fields) throws Exception {
        // The row carries the current user's uid so that the sync matches it; the toast record is
        // reset first so that the wait cannot be met by an older toast.
        putRows("AppUser", "[{\"objectId\":\"u1\",\"uid\":\"" + AccountSyncService.getAppUser().getUid() + "\"," + fields + "}]");
        ShadowToast.reset();
        header(activity, R.id.v_account).performClick();
        idleUntil(() -> activity.getString(R.string.xw_sync_account_ok).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void shelfListsBooksLastReadFirst() {
        // The last-read times 1000, 3000 and 2000 must come out as 乙 (3000), 丙 (2000), 甲 (1000),
        // newest first.
        shelfHolds(false, book("3__11", "甲", 1000L), book("3__12", "乙", 3000L), book("3__13", "丙", 2000L));

        XWFrameActivity activity = openApp();

        assertEquals(3, shelf(activity).getAdapter().getCount());
        assertEquals("乙", nameAt(activity, 0));
        assertEquals("丙", nameAt(activity, 1));
        assertEquals("甲", nameAt(activity, 2));
    }

    @Test
    public void shelfShowsCoverAndFinishedBeforeUpdatedBeforeSerialisingBadge() {
        // The first book is both finished and has a new-chapter count of -1 and must show the
        // finished badge; the second has a count of 2 and shows the updated badge; the third has
        // neither and shows the serialising one.
        XWorkFavBook finishedAndUpdated = book("3__21", "完", 3000L);
        finishedAndUpdated.isFinished = true;
        finishedAndUpdated.setNewChapterCount(-1);
        XWorkFavBook updated = book("3__22", "更", 2000L);
        updated.setNewChapterCount(2);
        shelfHolds(false, finishedAndUpdated, updated, book("3__23", "连", 1000L));

        XWFrameActivity activity = openApp();

        assertEquals("http://127.0.0.1:8765/covers/3__21.jpg",
                imageUri(shelfItem(activity, 0).findViewById(R.id.wgt_bookshelf_item_cover_view)));
        assertEquals(res(R.drawable.ft_read_book_status_wanben), badgeAt(activity, 0));
        assertEquals(res(R.drawable.ft_read_book_status_gengxin), badgeAt(activity, 1));
        assertEquals(res(R.drawable.ft_read_book_status_lianzai), badgeAt(activity, 2));
    }

    @Test
    public void drawerHeaderShowsTheSyncedAccountsTierAndDiamonds() throws Exception {
        XWFrameActivity activity = openApp();
        TextView tier = (TextView) header(activity, R.id.txt_nickName);
        TextView diamonds = (TextView) header(activity, R.id.txt_wealth);

        // Two account states are compared: 30 diamonds with an expiry value set, then 150 diamonds
        // with an empty expiry; the tier text, the diamond line and the no-ad icon's visibility
        // must change with them.
        cloudAccount(activity, "\"isVIP\":true,\"vipExpireDate\":\"20991231\",\"diamonds\":30");
        assertEquals(shown("秀才"), tier.getText().toString());
        assertEquals(activity.getString(R.string.xw_wealth_tip, 30), diamonds.getText().toString());
        assertEquals(View.GONE, header(activity, R.id.iv_noad).getVisibility());

        cloudAccount(activity, "\"isVIP\":true,\"vipExpireDate\":\"\",\"diamonds\":150");
        assertEquals(shown("状元"), tier.getText().toString());
        assertEquals(activity.getString(R.string.xw_wealth_tip, 150), diamonds.getText().toString());
        assertEquals(View.VISIBLE, header(activity, R.id.iv_noad).getVisibility());
    }

    @Test
    public void lowStorageWarnsOnlyBelowHalfAGigabyte() {
        String storage = PathUtil.getRootPath();
        new File(storage).mkdirs();
        // 4 KB blocks: 131072 of them are exactly 524288 KB.
        ShadowStatFs.registerStats(storage, 1000000, 131072, 131072);
        openApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The delayed storage check has run by now, and at exactly the limit no warning appears.
        assertNull(dialogShowing(R.id.alert_msg_view, R.string.ft_hint_cache_not_enought));

        // One block fewer puts free space just under the limit, so a second start must show the
        // warning.
        ShadowStatFs.registerStats(storage, 1000000, 131071, 131071);
        openApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(dialogShowing(R.id.alert_msg_view, R.string.ft_hint_cache_not_enought));
    }

    @Test
    public void nightModeButtonSwitchesAndSavesTheReaderTheme() {
        XWFrameActivity activity = openApp();
        View button = activity.findViewById(R.id.btn_app_night_mode);
        // The window count is taken before the click because night mode shows itself as one extra
        // window, and switching back removes it.
        int windows = windows(activity);

        button.performClick();
        assertTrue(button.isSelected());
        assertTrue(AppSettings.getInstance().isNightMode());
        assertEquals(ReadThemeName.NIGHT, AppSettings.getInstance().getAppSettingInfo().getReadStyle());
        assertEquals(windows + 1, windows(activity));

        button.performClick();
        assertFalse(button.isSelected());
        assertFalse(AppSettings.getInstance().isNightMode());
        // Leaving night mode stores the CLASSIC style.
        assertEquals(ReadThemeName.CLASSIC, AppSettings.getInstance().getAppSettingInfo().getReadStyle());
        assertEquals(windows, windows(activity));
    }

    @Test
    public void longPressBookInfoOpensTheBooksDetailPage() {
        shelfHolds(false, book("3__1001", "山间小记", 1000L));
        XWFrameActivity activity = openApp();

        FavReadsManageDialog dialog = longPress(activity, 0);
        assertEquals(shown("山间小记"), ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        dialog.findViewById(R.id.txt_book_info).performClick();

        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XWNovelDetailActivity.class.getName(), detail.getComponent().getClassName());
        XWNovelDetailActivity page = open(XWNovelDetailActivity.class, detail);
        assertEquals(shown("山间小记"), ((TextView) page.findViewById(R.id.txt_name)).getText().toString());
    }

    @Test
    public void longPressDownloadAsksUnpaidToUpgradeThenUnratedToRateThenDownloads() throws Exception {
        // Downloads need the site pages, so this test starts the server itself.
        server = LocalServer.start(8765, "src/main/assets/parsers.json", "src/test/resources/sites");
        shelfHolds(false, book("3__1001", "山间小记", 1000L));
        XWFrameActivity activity = openApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // An account without VIP is first asked to upgrade; cancelling leaves the book not
        // downloaded.
        longPress(activity, 0).findViewById(R.id.txt_download_book).performClick();
        Dialog upgrade = dialogShowing(R.id.txt_tip, R.string.xw_title_upgrade_vip_tip);
        assertNotNull(upgrade);
        upgrade.findViewById(R.id.btn_cancel).performClick();

        // With VIP set, the next download request asks for a rating instead; its reward button is
        // pressed so that the third request goes through.
        cloudAccount(activity, "\"isVIP\":true,\"vipExpireDate\":\"\"");
        longPress(activity, 0).findViewById(R.id.txt_download_book).performClick();
        Dialog rate = dialogShowing(R.id.txt_tip, R.string.hint_reward_download_rateus);
        assertNotNull(rate);
        rate.findViewById(R.id.txt_reward).performClick();

        longPress(activity, 0).findViewById(R.id.txt_download_book).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        idleUntil(() -> ("<<山间小记>>离线缓存完成！").equals(ShadowToast.getTextOfLatestToast()), 10000);
        // After the rating step, a further download shows no rating prompt and ends with the
        // offline-cache-finished toast naming the book.
        assertNull(dialogShowing(R.id.txt_tip, R.string.hint_reward_download_rateus));
    }

    @Test
    public void longPressClearCacheDeletesOnlyThatBooksChapters() throws Exception {
        XWorkFavBook cleared = book("3__31", "甲", 2000L);
        XWorkFavBook kept = book("3__32", "乙", 1000L);
        shelfHolds(false, cleared, kept);
        // Each book's cache folder comes from its own cache root path, and a small index file is
        // written into both so that deletion can be told apart from keeping.
        File clearedDir = new File(BookContentFetcherCollection.getCacheRootPath(BaseBook.createFavBook(cleared)));
        File keptDir = new File(BookContentFetcherCollection.getCacheRootPath(BaseBook.createFavBook(kept)));
        for (File dir : new File[] {clearedDir, keptDir}) {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "index.dir"))) {
                out.write(new byte[] {0x41, 0});
            }
        }
        XWFrameActivity activity = openApp();

        // Position 0 is the book last read at 2000, the one to clear.
        longPress(activity, 0).findViewById(R.id.txt_clear_book_cache).performClick();

        assertFalse(clearedDir.exists());
        assertTrue(new File(keptDir, "index.dir").exists());
        assertEquals("缓存清除操作成功", ShadowToast.getTextOfLatestToast());
        // Clearing the cache must not take the book off the shelf.
        assertEquals(2, shelf(activity).getAdapter().getCount());
    }

    @Test
    public void longPressDeleteRemovesTheBookOnlyWhenConfirmed() {
        shelfHolds(false, book("3__41", "甲", 2000L), book("3__42", "乙", 1000L));
        XWFrameActivity activity = openApp();
        XWorksDBHelper db = XApp.getInstance().getDBHelper();

        // The left button of the confirm dialog backs out: both books and the table row stay.
        longPress(activity, 0).findViewById(R.id.txt_delete_book).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = dialogShowing(R.id.alert_msg_view, R.string.ft_hint_dlg_book_remove_config);
        confirm.findViewById(R.id.alert_left_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shelf(activity).getAdapter().getCount());
        assertNotNull(db.getFavBookByBookId("3__41"));

        longPress(activity, 0).findViewById(R.id.txt_delete_book).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The right button confirms: the book at position 0 leaves the table and the shelf, and a
        // success toast is shown.
        dialogShowing(R.id.alert_msg_view, R.string.ft_hint_dlg_book_remove_config)
                .findViewById(R.id.alert_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shelf(activity).getAdapter().getCount());
        assertEquals("乙", nameAt(activity, 0));
        assertNull(db.getFavBookByBookId("3__41"));
        assertEquals(activity.getString(R.string.ft_hint_dlg_book_remove_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shelfSyncBadgesBooksWhoseSiteShowsANewerUpdate() throws Exception {
        server = LocalServer.start(8765, "src/main/assets/parsers.json", "src/test/resources/sites");
        XWorksDBHelper db = XApp.getInstance().getDBHelper();
        // Cache rows hold the update times known before the sync, and the sync compares the sites'
        // pages against them.
        for (String[] cached : new String[][] {{"3__2001", "2024-01-01 08:00"}, {"3__2002", "2024-03-01 09:30"}}) {
            BBNovel novel = new BBNovel();
            novel.id = cached[0];
            novel.setSrcType(3);
            novel.updateDate = cached[1];
            db.syncCacheBook(novel);
        }
        shelfHolds(true, book("3__2001", "山间小记", 2000L), book("3__2002", "水边小记", 1000L));
        // The last sync time is reset to zero so that the shelf starts a sync from the sites when
        // it opens.
        AppSettings.getInstance().saveLong("shelf_sync_time", 0L);
        XWFrameActivity activity = openApp();
        assertEquals(res(R.drawable.ft_read_book_status_lianzai), badgeAt(activity, 0));

        // The clock is moved on so that the timed sync runs, and the test then waits for the first
        // book's badge to change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        idleUntil(() -> res(R.drawable.ft_read_book_status_gengxin).equals(badgeAt(activity, 0)), 10000);
        assertEquals(res(R.drawable.ft_read_book_status_wanben), badgeAt(activity, 1));
        // After the sync the first book's new-chapter count is -1 and the second's is 0; the first
        // book's cached update time must equal the later of the two seeded values.
        assertEquals(-1, db.getFavBookByBookId("3__2001").getNewChapterCnt());
        assertEquals(0, db.getFavBookByBookId("3__2002").getNewChapterCnt());
        assertEquals("2024-03-01 09:30", db.getCacheBook("3__2001").updateDate);
    }
}
