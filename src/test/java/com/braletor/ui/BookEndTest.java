/*
 * Drives the reader past the last chapter of the sample book. For a finished book the reader
 * closes and starts X_ReadRecommendActivity, whose recommendation slots are then checked; for an
 * unfinished book a dialog offers reading something else or urging the author, and each choice is
 * traced to the activity it starts, whether the reader closes and the toast that follows.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import space.sye.z.library.RefreshRecyclerView;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Turning past the last chapter of a book.
 */
@RunWith(RobolectricTestRunner.class)
public class BookEndTest extends ReaderTestBase {

    @Test
    public void endOfAFinishedBookShowsRecommendationsOfItsCategory() throws Exception {
        // Two rows share categoryId 0 and one has 5; only the two with 0 end up in the
        // recommendation slots, so the category decides what is recommended.
        putRows("B_EWXBook", "[" + row("7__31", "山中日月", 0) + "," + row("7__32", "明月千里", 0) + ","
                + row("7__33", "大江", 5) + "]");
        XWNovelReadActivity reader = openAt(sampleBook(true), CHAPTER_2);

        tapPageMiddle(reader);
        reader.findViewById(R.id.btn_next_chapter).performClick();
        assertTrue(reader.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(X_ReadRecommendActivity.class.getName(), next.getComponent().getClassName());

        // The recommend activity is built from the very intent the reader started, so it gets the
        // same extras.
        final X_ReadRecommendActivity end = Robolectric.buildActivity(X_ReadRecommendActivity.class, next).setup().get();
        // The recommendations load asynchronously, so the test waits up to twenty seconds for
        // them.
        idleUntil(() -> end.findViewById(R.id.l_recommend).getVisibility() == View.VISIBLE, 20000);
        assertEquals(View.VISIBLE, end.findViewById(R.id.txt_title).getVisibility());
        assertEquals(new HashSet<>(Arrays.asList("山中日月", "明月千里")),
                new HashSet<>(Arrays.asList(title(end, R.id.v_base_book_1), title(end, R.id.v_base_book_2))));
        // With only two matching rows the third slot is hidden.
        assertEquals(View.GONE, end.findViewById(R.id.v_base_book_3).getVisibility());
    }

    @Test
    public void aChapterOpenedFromTheCatalogKeepsAFinishedBooksEnd() throws Exception {
        XWNovelReadActivity reader = openAt(sampleBook(true), CHAPTER_1);
        ReadsIndexActivity index = XWNovelReadActivityTest.openCatalog(reader);
        RecyclerView chapters = ((RefreshRecyclerView) index.findViewById(R.id.recyclerView)).real();
        // Waits until the catalog has three rows, then opens the one at index 2 and waits for the
        // new reader's page.
        idleUntil(() -> chapters.getChildCount() == 3, 10000);
        chapters.getChildAt(2).performClick();
        XWNovelReadActivity last = startReader(XWNovelReadActivityTest.nextStarted(XWNovelReadActivity.class));
        XWNovelReadActivityTest.awaitPage(last);

        tapPageMiddle(last);
        // Turning past the end from that reader still closes it and starts the recommendations, so
        // the finished state survives opening from the catalog.
        last.findViewById(R.id.btn_next_chapter).performClick();
        assertTrue(last.isFinishing());
        XWNovelReadActivityTest.nextStarted(X_ReadRecommendActivity.class);
    }

    @Test
    public void endOfAnUnfinishedBookAsksToUrgeTheAuthor() throws Exception {
        XWNovelReadActivity reader = openAt(sampleBook(false), CHAPTER_2);

        tapPageMiddle(reader);
        reader.findViewById(R.id.btn_next_chapter).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.txt_tip_read_other).performClick();
        Intent other = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(X_ReadRecommendActivity.class.getName(), other.getComponent().getClassName());
        // This choice starts the recommendations with endFlag false and keeps the reader open.
        assertFalse(other.getBooleanExtra("endFlag", true));
        assertFalse(reader.isFinishing());

        tapPageMiddle(reader);
        reader.findViewById(R.id.btn_next_chapter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_tip_author).performClick();
        assertEquals(X_ReadRecommendActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // After 4.1 seconds the reader has closed and a toast starting with 催更成功 has shown.
        idleFor(4100);
        assertTrue(reader.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("催更成功"));
    }

    private static String row(String id, String title, int categoryId) {
        // Builds one row as JSON text from the given id, title and categoryId, with fixed cover
        // and updateDate values.
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"categoryId\":" + categoryId
                + ",\"cover\":\"http://127.0.0.1:8765/c.jpg\",\"updateDate\":\"2020-01-01 00:00\"}";
    }

    private static String title(X_ReadRecommendActivity end, int item) {
        return ((TextView) end.findViewById(item).findViewById(R.id.txt_name)).getText().toString();
    }
}
