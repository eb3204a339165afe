/*
 * Checks the screen that lists dated sections of one type, fed from "RDSection" rows stored with
 * putRows. The first test stores seven rows, six of them of the type passed to
 * X_SectionListActivity.Instance. It expects the newest five in date order, the toolbar titled
 * after the newest one, and a tapped book opening its detail page. The second test stores a
 * truncated JSON array so that loading fails, and expects the network tip instead of the progress
 * bar.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.braletor.AppTestBase;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.read.R;
import com.brimeto.base.utils.DateFormatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import space.sye.z.library.RefreshRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class X_SectionListActivityTest extends AppTestBase {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** A section row whose books are stored as JSON texts, one a book. */
    private static String section(String type, String title, long date, String bookId) {
        // The book is escaped twice because bbNovelList holds JSON strings. Each string is the
        // text of one book object with an empty cover and the title "Book " plus its id.
        return "{\"type\":\"" + type + "\",\"title\":\"" + title + "\",\"date\":" + date + ",\"bbNovelList\":["
                + "\"{\\\"id\\\":\\\"" + bookId + "\\\",\\\"cover\\\":\\\"\\\",\\\"title\\\":\\\"Book " + bookId + "\\\"}\"]}";
    }

    @Test
    public void sectionsOfTheTypeInTheIntentShowNewestFirstWithTheirBooks() throws Exception {
        long today = System.currentTimeMillis();
        // A type "3" row dated today comes first, so only the type filter keeps it off the list.
        StringBuilder rows = new StringBuilder("[").append(section("3", "Other type", today, "3__9"));
        for (int i = 1; i <= 6; i++) {
            // For i from 1 to 6 the date is today minus (6 - i) days. Section 6 is dated today
            // with book 3__1006, Section 2 is four days back and Section 1 is five days back.
            rows.append(',').append(section("2", "Section " + i, today - (6 - i) * DAY, "3__100" + i));
        }
        putRows("RDSection", rows.append(']').toString());

        final Activity screen = Robolectric.buildActivity(X_SectionListActivity.class,
                X_SectionListActivity.Instance(RuntimeEnvironment.getApplication(), "2")).setup().get();
        final RecyclerView list = ((RefreshRecyclerView) screen.findViewById(R.id.recyclerView)).real();
        // Only five of the six type "2" rows are expected, so Section 1, the oldest, is left out.
        idleUntil(() -> list.getAdapter().getItemCount() == 5, 5000);
        // layOut comes before the view-holder lookups below, which only find rows that have been
        // laid out.
        layOut(screen);

        // The toolbar takes the title of the newest section.
        assertEquals("Section 6", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        // A row shows its date in the CHINESE_SHORT form, not the section title.
        assertEquals(DateFormatUtil.CHINESE_SHORT.format(new Date(today)),
                ((TextView) newest.findViewById(R.id.txt_name)).getText().toString());
        View oldestShown = list.findViewHolderForAdapterPosition(4).itemView;
        assertEquals(DateFormatUtil.CHINESE_SHORT.format(new Date(today - 4 * DAY)),
                ((TextView) oldestShown.findViewById(R.id.txt_name)).getText().toString());

        GridView books = (GridView) newest.findViewById(R.id.book_List);
        // The book cell is built straight from the grid's adapter, without waiting for the grid to
        // lay out.
        View book = books.getAdapter().getView(0, null, books);
        assertEquals("Book 3__1006", ((TextView) book.findViewById(R.id.txt_name)).getText().toString());
        book.performClick();
        // The click starts the detail page through the application, so the shadow application
        // holds its intent.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XWNovelDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3__1006", detail.getStringExtra("book_id"));
    }

    @Test
    public void aFailedLoadShowsTheNetworkErrorInsteadOfTheSpinner() throws Exception {
        // The array stops after a key with no value, so the rows cannot be parsed.
        putRows("RDSection", "[{\"type\":");
        final Activity screen = Robolectric.buildActivity(X_SectionListActivity.class,
                X_SectionListActivity.Instance(RuntimeEnvironment.getApplication(), "2")).setup().get();
        idleUntil(() -> screen.findViewById(R.id.networkTips).getVisibility() == View.VISIBLE, 5000);
        // The loading spinner is hidden once the error shows.
        assertEquals(View.GONE, screen.findViewById(R.id.pb_loading).getVisibility());
    }
}
