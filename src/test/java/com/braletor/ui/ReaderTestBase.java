package com.braletor.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.api.bb.BBNovel;
import com.api.content.Chapter;
import com.braletor.AppTestBase;
import com.braletor.localserver.LocalServer;
import com.braletor.read.R;
import com.milevia.base.view.BookView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Readers opened on the sample type-3 book (3__1001, two chapters) that the local site server
 * serves, and the user's ways into the reader's menus.
 */
public abstract class ReaderTestBase extends AppTestBase {

    /** The reader menu's bottom items, in the order the menu lays them out. */
    static final int MENU_STYLE = 2;
    static final int MENU_BRIGHTNESS = 3;
    static final int MENU_SETTING = 4;

    static final String CHAPTER_1 = "/1001/1.html";
    static final String CHAPTER_2 = "/1001/2.html";

    protected LocalServer server;
    private final List<ActivityController<XWNovelReadActivity>> readers = new ArrayList<>();

    @Before
    public void startSite() throws Exception {
        server = startServer();
    }

    @After
    public void closeReadersAndSite() {
        closeReaders();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    protected void closeReaders() {
        for (ActivityController<XWNovelReadActivity> reader : readers) {
            if (!reader.get().isDestroyed()) {
                reader.pause().stop().destroy();
            }
        }
    }

    /**
     * The site server on the port the shipped parser rules name. Test runs of other worktrees on
     * this machine may hold the port for a while; this waits for it.
     */
    protected static LocalServer startServer() throws Exception {
        return startServer("src/test/resources/sites");
    }

    protected static LocalServer startServer(String pagesDir) throws Exception {
        long end = System.currentTimeMillis() + 600000;
        while (true) {
            try {
                return LocalServer.start(8765, "src/main/assets/parsers.json", pagesDir);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    /** The sample book as the cloud or the site describes it. */
    protected static BBNovel sampleBook(boolean finished) {
        BBNovel book = new BBNovel();
        book.id = "3__1001";
        book.title = "山间小记";
        book.author = "林木";
        book.isFinished = finished;
        book.setSrcType(3);
        return book;
    }

    /** The reader as the table of contents starts it, at the start of one chapter. */
    protected static Intent chapterIntent(BBNovel book, String chapterId) {
        Chapter chapter = new Chapter();
        chapter.setId(chapterId);
        chapter.setName(CHAPTER_1.equals(chapterId) ? "第一章 种树" : "第二章 看云");
        return XWNovelReadActivity.InstanceForDirectory(RuntimeEnvironment.getApplication(), book, chapter);
    }

    protected XWNovelReadActivity startReader(Intent intent) {
        ActivityController<XWNovelReadActivity> controller = Robolectric.buildActivity(XWNovelReadActivity.class, intent);
        readers.add(controller);
        return controller.setup().get();
    }

    /** Opens the book at the start of a chapter and waits for its first page. */
    protected XWNovelReadActivity openAt(BBNovel book, String chapterId) throws Exception {
        return openReader(chapterIntent(book, chapterId), chapterId);
    }

    /** Starts the reader and waits until the chapter's first page is laid out. */
    protected XWNovelReadActivity openReader(Intent intent, final String chapterId) throws Exception {
        final XWNovelReadActivity reader = startReader(intent);
        waitForPage(reader, chapterId);
        return reader;
    }

    protected static void waitForPage(final XWNovelReadActivity reader, final String chapterId) throws Exception {
        final BookView page = bookView(reader);
        idleUntil(() -> chapterId.equals(reader.getBookInfo().chapterId) && page.bookBodyView != null
                && page.getFirstLine().length() > 0 && !XWNovelReadActivity.isIsFlipChapter(), 60000);
    }

    protected static BookView bookView(XWNovelReadActivity reader) {
        return (BookView) ((ViewGroup) reader.findViewById(R.id.f_container)).getChildAt(0);
    }

    /** A tap in the middle of the screen, which opens (or closes) the reader's menu. */
    protected static void tapPageMiddle(XWNovelReadActivity reader) {
        View screen = reader.getWindow().getDecorView();
        float x = screen.getWidth() / 2f;
        float y = screen.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(300);
    }

    /** Opens the menu and one of its bottom items; returns the popup that item shows. */
    protected static View openMenuPopup(XWNovelReadActivity reader, int item) {
        dismissPopupByTouchOutside();
        tapPageMiddle(reader);
        ((ViewGroup) reader.findViewById(R.id.menu_main_item_layout)).getChildAt(item).performClick();
        idleFor(500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    /** A touch outside a shown menu popup closes it (and goes no further). */
    protected static void dismissPopupByTouchOutside() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            idleFor(100);
        }
    }

    /** Lets the app's clock run in steps (for timed work such as auto-read) until the condition holds. */
    protected static void runClockUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            idleFor(100);
        }
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
