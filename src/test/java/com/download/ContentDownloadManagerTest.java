package com.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.braletor.SiteTestBase;
import com.braletor.ad.MXRConfig;
import com.braletor.app.util.AppSettings;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWFrameActivity;
import com.braletor.widget.FTGridView;
import com.brimeto.base.rank.BaseBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ContentDownloadManagerTest extends SiteTestBase {

    /** A source-3 book of three chapters, served under src/test/resources/sites/3/1002. */
    private static final String BOOK_ID = "3__1002";
    /** A source-9 book whose third chapter page says the book was taken down (sites/9). */
    private static final String TAKEN_DOWN_ID = "9__book/901";

    private BaseBook book;
    private ActivityController<XWFrameActivity> shelf;

    /**
     * What a user can have: the book on the shelf (as the detail page's add button puts it), the
     * rate-us flag of one who rated the app, and a saved cloud config that makes sources 3 and 9
     * free, read as the app's start reads it.
     */
    @Before
    public void userWithTheBookOnTheShelf() throws Exception {
        saveConfig(3, 9);
        AppSettings.getInstance().saveRateUs(true);
        book = BaseBook.createBaseBook(putOnShelf(BOOK_ID));
        clearCache(book);
    }

    @After
    public void closeShelf() {
        if (shelf != null) {
            shelf.pause().stop().destroy();
        }
    }

    @Test
    public void shelfDownloadCachesEveryChapterWithProgressOnTheShelf() throws Exception {
        FTGridView grid = openShelf();

        startDownloadFromShelf(grid, BOOK_ID);
        Set<String> tips = shelfTipsUntilToast(grid, BOOK_ID, "<<夜行记>>离线缓存完成！");

        // The workers report from the third chapter on; the app starts in traditional script.
        assertTrue(tips.toString(), tips.contains("下載：3/3章"));
        assertEquals(View.GONE, tipOf(grid, BOOK_ID).getVisibility());
        assertEveryChapterCached();
    }

    /** A download asked for while offline waits, and runs once the system reports the network back. */
    @Test
    public void downloadWaitingOfflineRunsWhenTheNetworkReturns() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // the service starts offline, as it does when the shelf binds it then
        stopDownloadService();
        hostDownloadService();
        FTGridView grid = openShelf();

        startDownloadFromShelf(grid, BOOK_ID);
        idleUntil(() -> tipOf(grid, BOOK_ID).getVisibility() == View.VISIBLE, 5000);
        assertEquals("等待下載..", tipOf(grid, BOOK_ID).getText().toString());
        assertFalse(BookContentFetcherCollection.hasCached(book, "/1002/1.html"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        shelfTipsUntilToast(grid, BOOK_ID, "<<夜行记>>离线缓存完成！");
        assertEveryChapterCached();
    }

    /** The site is unreachable when the download starts: the shelf says the download failed, not that it finished. */
    @Test
    public void downloadWhoseDirectoryCannotBeReadFails() throws Exception {
        FTGridView grid = openShelf();
        server.stop();

        startDownloadFromShelf(grid, BOOK_ID);
        shelfTipsUntilToast(grid, BOOK_ID, "<<夜行记>>下载出错，稍后重试!");
    }

    /** The checks stay in force: an unpaid source offers VIP, and a user who has not rated the app is asked to. */
    @Test
    public void downloadGatesHold() throws Exception {
        saveConfig();
        FTGridView grid = openShelf();

        startDownloadFromShelf(grid, BOOK_ID);
        idle();
        TextView tip = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_tip);
        assertEquals(XApp.getInstance().getString(R.string.xw_title_upgrade_vip_tip), tip.getText().toString());

        saveConfig(3);
        AppSettings.getInstance().saveRateUs(false);
        startDownloadFromShelf(grid, BOOK_ID);
        idle();
        TextView offer = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_reward);
        assertEquals(XApp.getInstance().getString(R.string.hint_rate_us), offer.getText().toString());
    }

    /** A book the site has taken down: its download is dropped, the shelf clears its tip, and an offline log reaches the server. */
    @Test
    public void takenDownBookIsDroppedAndReported() throws Exception {
        putOnShelf(TAKEN_DOWN_ID);
        FTGridView grid = openShelf();

        startDownloadFromShelf(grid, TAKEN_DOWN_ID);
        idleUntil(() -> server.getReceivedReports().toString().contains(TAKEN_DOWN_ID)
                && tipOf(grid, TAKEN_DOWN_ID).getVisibility() == View.GONE, 10000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(LocalDownloadManagerService.Instance().getDownloadState(TAKEN_DOWN_ID));
    }

    private static void saveConfig(Integer... freeSrcTypes) {
        MXRConfig config = MXRConfig.newDefault();
        config.freeSrcTypes.addAll(Arrays.asList(freeSrcTypes));
        AppSettings.getInstance().setADC(config);
        XApp.getInstance().loadAppConfig();
    }

    private BBNovel putOnShelf(String bookId) throws Exception {
        BBNovel novel = BookContentFetcherCollection.getContentFetcher(bookId).getBook(bookId, null);
        XWorkFavBook favBook = XWorkFavBook.createFromFullBook(novel);
        ShelfDataSyncService.addFavBooks(favBook);
        return novel;
    }

    /** Starts the shelf; it binds the download service a second after it starts. */
    private FTGridView openShelf() {
        shelf = Robolectric.buildActivity(XWFrameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        return (FTGridView) shelf.get().findViewById(R.id.gv_shelf);
    }

    /** Long-press on the book, then the dialog's download item. */
    private void startDownloadFromShelf(FTGridView grid, String bookId) {
        int position = positionOf(grid, bookId);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, grid.getItemIdAtPosition(position));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.txt_download_book).performClick();
        // The service thread takes the new task 20 ms later.
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
    }

    /**
     * Runs the main looper one task at a time until the given toast shows, noting every download
     * tip the shelf shows on the way (the download's callbacks reach the shelf as main-thread tasks).
     */
    private Set<String> shelfTipsUntilToast(FTGridView grid, String bookId, String toast) throws Exception {
        Set<String> tips = new LinkedHashSet<String>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // an unreachable site takes 12 s of retries before a download gives up
        long end = System.currentTimeMillis() + 20000;
        while (!toast.equals(ShadowToast.getTextOfLatestToast())) {
            if (main.isIdle()) {
                assertTrue("timed out; tips seen: " + tips, System.currentTimeMillis() < end);
                Thread.sleep(10);
                continue;
            }
            main.runOneTask();
            TextView tip = tipOf(grid, bookId);
            if (tip.getVisibility() == View.VISIBLE) {
                tips.add(tip.getText().toString());
            }
        }
        return tips;
    }

    private TextView tipOf(FTGridView grid, String bookId) {
        return (TextView) grid.getAdapter().getView(positionOf(grid, bookId), null, grid).findViewById(R.id.wgt_download_tip);
    }

    private int positionOf(FTGridView grid, String bookId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (bookId.equals(((XWorkFavBook) grid.getAdapter().getItem(i)).getBookId())) {
                return i;
            }
        }
        throw new AssertionError(bookId + " is not on the shelf");
    }

    private void assertEveryChapterCached() throws Exception {
        int chapters = 0;
        for (Chapter chapter : BookContentFetcherCollection.getContentFetcher(book).getDirectoryFromPrimaryCacheSync(book)) {
            if (!chapter.isVolume()) {
                assertTrue(chapter.id, BookContentFetcherCollection.hasCached(book, chapter.id));
                chapters++;
            }
        }
        assertEquals(3, chapters);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
