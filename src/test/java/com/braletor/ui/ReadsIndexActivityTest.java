/*
 * Follows the route from a book's detail page to its table of contents and on into the reader. The
 * book is fetched through the content fetcher from the local site server that the base class
 * starts. The test presses the detail page's directory button, builds the index screen from the
 * intent that press started, and waits for the chapter list. It then checks the volume and chapter
 * rows and the empty second tab. Finally it taps a chapter, builds the reader from the next
 * started intent and waits for its page.
 */
package com.braletor.ui;

import static com.braletor.ui.XWNovelReadActivityTest.awaitPage;
import static com.braletor.ui.XWNovelReadActivityTest.nextStarted;
import static com.braletor.ui.XWNovelReadActivityTest.shown;
import static com.braletor.ui.XWNovelReadActivityTest.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import space.sye.z.library.RefreshRecyclerView;

/**
 * The table of contents from the detail page's directory button (no chapter being read).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadsIndexActivityTest extends ReaderTestBase {

    @Test
    public void detailPageDirectoryButtonListsTheChaptersFromTheSiteAndAChapterTapReadsIt() throws Exception {
        BBNovel book = BookContentFetcherCollection.getContentFetcher("3__1001").getBook("3__1001", "");
        Activity detail = Robolectric.buildActivity(XWNovelDetailActivity.class,
                XWNovelDetailActivity.Instance(RuntimeEnvironment.getApplication(), book)).setup().get();
        // The directory button is pressed only after the content view is shown, that is, once the
        // detail page has loaded the book.
        idleUntil(() -> detail.findViewById(R.id.v_content).getVisibility() == View.VISIBLE, 10000);
        detail.findViewById(R.id.txt_dir).performClick();
        ReadsIndexActivity index = Robolectric.buildActivity(ReadsIndexActivity.class,
                nextStarted(ReadsIndexActivity.class)).setup().get();

        RecyclerView chapters = ((RefreshRecyclerView) index.findViewById(R.id.recyclerView)).real();
        // Three rows: one volume heading followed by the book's two chapters, while the info line
        // counts chapters only.
        idleUntil(() -> chapters.getChildCount() == 3, 10000);
        assertEquals("共2章", ((TextView) index.findViewById(R.id.txt_info)).getText().toString());
        assertEquals(shown("第一卷 春"), text(chapters.getChildAt(0), R.id.txt_volume_title));
        assertEquals(shown("第一章 种树"), text(chapters.getChildAt(1), R.id.txt_chapter_title));
        assertEquals(shown("未下载"), text(chapters.getChildAt(1), R.id.txt_state));
        assertEquals(shown("第二章 看云"), text(chapters.getChildAt(2), R.id.txt_chapter_title));

        ViewPager tabs = (ViewPager) index.findViewById(R.id.viewpager);
        // The second tab's list is expected to hold no items; the looper is idled first so that
        // the page switch and its loading run.
        tabs.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) tabs.getChildAt(1).findViewById(R.id.recyle_view)).getAdapter().getItemCount());

        chapters.getChildAt(1).performClick();
        // Tapping a chapter closes the index; the reader is built from the intent it started and
        // must open at the first chapter.
        assertTrue(index.isFinishing());
        XWNovelReadActivity reader = startReader(nextStarted(XWNovelReadActivity.class));
        awaitPage(reader);
        assertEquals(CHAPTER_1 + " title", where(reader));
    }

    /**
     * Reads a TextView's text inside one list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
