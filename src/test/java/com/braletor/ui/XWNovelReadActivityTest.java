package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.base.model.setting.FlipType;
import com.braletor.base.model.setting.SettingInfoV1;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.read.R;
import com.braletor.widget.FTGridView;
import com.brimeto.base.rank.BaseBook;
import com.milevia.base.view.BookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import space.sye.z.library.RefreshRecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * On the sample book 3__1001 (two one-page chapters, each opened on its title page first),
 * put on the shelf and opened from the launcher: reading, page and chapter turns, the progress bar,
 * the table of contents and bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class XWNovelReadActivityTest extends ReaderTestBase {
    private static final String BOOK_ID = "3__1001";
    private static final String CH1 = CHAPTER_1;
    private static final String CH2 = CHAPTER_2;

    @Test
    public void shelfTapReadsChaptersFromTheSiteThenFromTheCacheAndKeepsThePlace() throws Exception {
        putOnShelf();
        XWNovelReadActivity reader = openFromShelf();
        BookView page = bookView(reader);
        BaseBook book = BaseBook.createFromReadInfo(reader.getBookInfo());
        // the directory and the chapter came from the site and are in the cache
        assertTrue(new File(BookContentFetcherCollection.getCacheRootPath(book), "index.dir").isFile());
        assertTrue(BookContentFetcherCollection.hasCached(book, CH1));
        assertEquals(CH1 + " title", where(reader));

        tap(reader, 0.9f, 0.9f);
        assertEquals(CH1 + " @0", where(reader));
        assertEquals(shown("清晨，少年扛着锄头上"), page.getFirstLine());

        tap(reader, 0.9f, 0.9f);
        awaitPage(reader);
        assertEquals(CH2 + " title", where(reader));
        assertTrue(BookContentFetcherCollection.hasCached(book, CH2));
        assertEquals(CH2, XApp.getInstance().getDBHelper().getReadRecord(BOOK_ID).getLastReadChapterId());

        tap(reader, 0.1f, 0.1f);
        awaitPage(reader);
        assertEquals(CH1 + " @0", where(reader));
        tap(reader, 0.9f, 0.9f);
        awaitPage(reader);
        tap(reader, 0.9f, 0.9f);
        assertEquals(CH2 + " @0", where(reader));

        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        assertEquals(CH2, XApp.getInstance().getDBHelper().getReadRecord(BOOK_ID).getLastReadChapterId());

        // with the site gone, the shelf reopens the book where it was left, from the caches
        server.stop();
        server = null;
        XWNovelReadActivity again = openFromShelf();
        assertEquals(CH2 + " title", where(again));
    }

    @Test
    public void pageTurnsFollowTheTouchAndTheVolumeKeysInEveryFlipStyle() throws Exception {
        putOnShelf();
        XWNovelReadActivity reader = openFromShelf();
        SettingInfoV1 setting = XApp.getInstance().getAppSetting();
        setting.setFilp_volume(true);
        tap(reader, 0.9f, 0.9f);
        assertEquals(CH1 + " @0", where(reader));

        // a drag to the right and upwards that starts in the right half: each style reads it its own way
        FlipType[] styles = {FlipType.none, FlipType.slide, FlipType.overLap, FlipType.curl, FlipType.vertical};
        boolean[] dragGoesBack = {false, true, true, false, true};
        for (int i = 0; i < styles.length; i++) {
            setting.setReadFlipType(styles[i]);
            setting.flush();
            reader.repaintForcely();
            String style = styles[i].name() + ": ";

            tap(reader, 0.1f, 0.1f);
            assertEquals(style, CH1 + " title", where(reader));
            tap(reader, 0.9f, 0.9f);
            assertEquals(style, CH1 + " @0", where(reader));
            tap(reader, 0.9f, 0.9f);
            awaitPage(reader);
            assertEquals(style, CH2 + " title", where(reader));
            tap(reader, 0.1f, 0.1f);
            awaitPage(reader);
            assertEquals(style, CH1 + " @0", where(reader));

            key(reader, KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals(style, CH1 + " title", where(reader));
            key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals(style, CH1 + " @0", where(reader));

            drag(reader, 0.6f, 0.7f, 0.95f, 0.3f);
            awaitPage(reader);
            if (dragGoesBack[i]) {
                assertEquals(style, CH1 + " title", where(reader));
                tap(reader, 0.9f, 0.9f);
            } else {
                assertEquals(style, CH2 + " title", where(reader));
                tap(reader, 0.1f, 0.1f);
                awaitPage(reader);
            }
            assertEquals(style, CH1 + " @0", where(reader));
        }
    }

    @Test
    public void progressBarJumpsInsideTheChapterAndUndoReturnsToThePageReadBefore() throws Exception {
        putOnShelf();
        XWNovelReadActivity reader = openFromShelf();
        BookView page = bookView(reader);
        tap(reader, 0.9f, 0.9f);
        SeekBar bar = (SeekBar) reader.findViewById(R.id.seekbar);

        tap(reader, 0.5f, 0.5f);
        assertEquals(62, bar.getMax());
        assertEquals(0, bar.getProgress());
        seek(bar, 20);
        assertEquals(CH1 + " @20", where(reader));
        assertEquals("32.26%", ((TextView) reader.findViewById(R.id.tv_mark)).getText().toString());
        reader.findViewById(R.id.read_menu_jump_undo).performClick();
        awaitPage(reader);
        assertEquals(0, page.getOffset());

        // another jump, the page before it, then a jump: undo comes back to that page
        seek(bar, 20);
        tap(reader, 0.5f, 0.5f);
        tap(reader, 0.1f, 0.9f);
        assertEquals(CH1 + " @0", where(reader));
        tap(reader, 0.5f, 0.5f);
        seek(bar, 40);
        assertEquals(CH1 + " @40", where(reader));
        reader.findViewById(R.id.read_menu_jump_undo).performClick();
        awaitPage(reader);
        assertEquals(0, page.getOffset());

        // the bar's chapter buttons, each closing the menu
        reader.findViewById(R.id.btn_next_chapter).performClick();
        awaitPage(reader);
        assertEquals(CH2 + " title", where(reader));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(reader.isOpenMenu());
        tap(reader, 0.5f, 0.5f);
        reader.findViewById(R.id.btn_pre_chapter).performClick();
        awaitPage(reader);
        assertEquals(CH1 + " title", where(reader));
    }

    @Test
    public void catalogMenuShowsTheChaptersAndAChapterTapReadsIt() throws Exception {
        putOnShelf();
        XWNovelReadActivity reader = openFromShelf();
        ReadsIndexActivity index = openCatalog(reader);
        RecyclerView chapters = ((RefreshRecyclerView) index.findViewById(R.id.recyclerView)).real();
        idleUntil(() -> chapters.getAdapter().getItemCount() == 3 && chapters.getChildCount() == 3, 10000);
        assertEquals("共2章", ((TextView) index.findViewById(R.id.txt_info)).getText().toString());
        assertEquals(shown("第一卷 春"), text(chapters.getChildAt(0), R.id.txt_volume_title));
        assertEquals(shown("第一章 种树"), text(chapters.getChildAt(1), R.id.txt_chapter_title));
        assertEquals(shown("已缓存"), text(chapters.getChildAt(1), R.id.txt_state));
        assertEquals(shown("第二章 看云"), text(chapters.getChildAt(2), R.id.txt_chapter_title));
        assertEquals(shown("未下载"), text(chapters.getChildAt(2), R.id.txt_state));

        chapters.getChildAt(2).performClick();
        assertTrue(index.isFinishing());
        XWNovelReadActivity second = startReader(nextStarted(XWNovelReadActivity.class));
        awaitPage(second);
        assertEquals(CH2 + " title", where(second));
    }

    @Test
    public void bookmarkAddedInTheReaderOpensFromTheTableOfContentsAndIsDeleted() throws Exception {
        putOnShelf();
        XWNovelReadActivity reader = openFromShelf();
        tap(reader, 0.9f, 0.9f);
        tap(reader, 0.5f, 0.5f);
        seek((SeekBar) reader.findViewById(R.id.seekbar), 20);
        reader.findViewById(R.id.txt_add_bookmark).performClick();
        idleUntil(() -> XApp.getInstance().getDBHelper().getBookmarkDao().countOf() == 1, 10000);

        ReadsIndexActivity index = openCatalog(reader);
        RecyclerView marks = bookmarks(index);
        View mark = marks.getChildAt(0);
        assertEquals(shown("头上了山。") + "...", text(mark, R.id.mark_content));
        assertEquals(shown("第一章 种树"), text(mark, R.id.mark_chapter_title));
        mark.findViewById(R.id.main).performClick();
        assertTrue(index.isFinishing());
        XWNovelReadActivity atMark = startReader(nextStarted(XWNovelReadActivity.class));
        awaitPage(atMark);
        assertEquals(CH1 + " @20", where(atMark));

        index = openCatalog(atMark);
        marks = bookmarks(index);
        marks.getChildAt(0).findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, marks.getAdapter().getItemCount());
        assertEquals(0, XApp.getInstance().getDBHelper().getBookmarkDao().countOf());
    }

    /** The menu's first item, the catalog, opens the table of contents once the menu has slid away. */
    static ReadsIndexActivity openCatalog(XWNovelReadActivity reader) throws Exception {
        // a tap during the bookmark's animation is not taken, so the user taps until the menu shows
        idleUntil(() -> {
            tap(reader, 0.5f, 0.5f);
            return reader.isOpenMenu();
        }, 10000);
        ((ViewGroup) reader.findViewById(R.id.menu_main_item_layout)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return Robolectric.buildActivity(ReadsIndexActivity.class, nextStarted(ReadsIndexActivity.class)).setup().get();
    }

    /** The table of contents' second tab, once its bookmarks are listed. */
    private static RecyclerView bookmarks(ReadsIndexActivity index) throws Exception {
        ((ViewPager) index.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView marks = (RecyclerView) ((ViewPager) index.findViewById(R.id.viewpager)).getChildAt(1).findViewById(R.id.recyle_view);
        idleUntil(() -> marks.getChildCount() == 1, 10000);
        return marks;
    }

    /** A user's drag of the progress bar to the given place. */
    private static void seek(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void putOnShelf() throws Exception {
        // as the detail page's add button does, with the book the site describes
        BBNovel book = BookContentFetcherCollection.getContentFetcher(BOOK_ID).getBook(BOOK_ID, "");
        ShelfDataSyncService.addFavBooks(XWorkFavBook.createFromFullBook(book));
    }

    /** The launcher, then a tap on the book on the shelf; returns the reader once its page is laid out. */
    private XWNovelReadActivity openFromShelf() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity frame = Robolectric.buildActivity(XWFrameActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        FTGridView shelf = (FTGridView) frame.findViewById(R.id.gv_shelf);
        for (int i = 0; i < shelf.getAdapter().getCount(); i++) {
            if (BOOK_ID.equals(((XWorkFavBook) shelf.getAdapter().getItem(i)).getBookId())) {
                shelf.performItemClick(shelf.getAdapter().getView(i, null, shelf), i, i);
            }
        }
        XWNovelReadActivity reader = startReader(nextStarted(XWNovelReadActivity.class));
        awaitPage(reader);
        return reader;
    }

    /** The intent of the screen the app started last, which must be the given one. */
    static Intent nextStarted(Class<? extends Activity> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A text as the app shows it, in the script the user chose (traditional unless changed). */
    static String shown(String simplified) {
        return AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(simplified) : simplified;
    }

    /**
     * Waits until the chapter being opened is laid out and the reader has taken it as opened (every
     * open clears the reader's isOpenChapterOk flag first, and its last step on the main thread sets
     * it; the loading dialog is no signal, as a dismiss that comes before its show transaction runs
     * leaves it marked showing).
     */
    static void awaitPage(XWNovelReadActivity reader) throws Exception {
        Field opened = XWNovelReadActivity.class.getDeclaredField("isOpenChapterOk");
        opened.setAccessible(true);
        idleUntil(() -> opened.getBoolean(reader) && !XWNovelReadActivity.isIsFlipChapter(), 10000);
    }

    /** The chapter shown and the page: its title page, or the text page by its start offset. */
    static String where(XWNovelReadActivity reader) {
        BookView page = bookView(reader);
        return reader.getBookInfo().chapterId + (page.isShowChapterStartTip() ? " title" : " @" + page.getOffset());
    }

    /** A tap at a place given as fractions of the screen, through the window (an open menu takes it). */
    static void tap(Activity reader, float fx, float fy) {
        drag(reader, fx, fy, fx, fy);
    }

    static void drag(Activity reader, float fromX, float fromY, float toX, float toY) {
        View screen = reader.getWindow().getDecorView();
        float w = screen.getWidth();
        float h = screen.getHeight();
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * fromX, h * fromY, 0));
        if (fromX != toX || fromY != toY) {
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * toX, h * toY, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w * toX, h * toY, 0));
        // lets a page animation run to its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    static void key(Activity activity, int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }
}
