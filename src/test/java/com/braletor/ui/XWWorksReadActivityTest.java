/*
 * Robolectric tests of the tale reader, driven through the real screens against tales put into the
 * "BBTale" table before each test. The first test opens a tale from an author's list, checks its
 * text, toggles it as a favourite, and checks that leaving it writes a history record. It then
 * reopens the tale from that record and follows the author link. The other tests open from a
 * record without text and from a tale the store lacks. Every reader goes through open(), which
 * waits for its content rows, and text() flattens what the content list shows.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braletor.AppTestBase;
import com.braletor.bean.BBTale;
import com.braletor.bean.BBTaleRecord;
import com.braletor.read.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import space.sye.z.library.RefreshRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class XWWorksReadActivityTest extends AppTestBase {

    /**
     * Runs before each test, so every test sees three tales: t1 and t2 by "Author A", and t3 by
     * "Author B", which has no publishDate.
     */
    @Before
    public void putTales() throws Exception {
        putRows("BBTale", "["
                + "{\"id\":\"t1\",\"title\":\"First tale\",\"author\":\"Author A\",\"publishDate\":\"2018-01-02\","
                + "\"formatContent\":[{\"type\":0,\"uri\":\"Text of the first\"}]},"
                + "{\"id\":\"t2\",\"title\":\"Second tale\",\"author\":\"Author A\",\"publishDate\":\"2018-01-03\","
                + "\"formatContent\":[{\"type\":0,\"uri\":\"Text of the second\"}]},"
                + "{\"id\":\"t3\",\"title\":\"Another\",\"author\":\"Author B\","
                + "\"formatContent\":[{\"type\":0,\"uri\":\"Text of another\"}]}]");
    }

    /**
     * Gives the intent of the latest activity start that Robolectric recorded for the application,
     * taking it off that record so that the next call sees the start after it.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the reader from the intent and waits until its content rows are laid out. */
    private static XWWorksReadActivity open(Intent intent) throws Exception {
        final XWWorksReadActivity reader = Robolectric.buildActivity(XWWorksReadActivity.class, intent).setup().get();
        // The rows reach the list when the reader re-attaches its adapter, a moment after the text is set.
        idleUntil(() -> {
            // Advances the main looper 100 ms on each poll so that work the reader posts there
            // runs; otherwise the adapter count checked next could not change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((RecyclerView) reader.findViewById(R.id.main_view)).getAdapter().getItemCount() > 0;
        }, 5000);
        // Layout creates the row views, which findViewHolderForAdapterPosition and text() need in
        // order to find anything.
        layOut(reader);
        return reader;
    }

    /**
     * Walks the tree depth first, appending each TextView's text and a newline. Views that are
     * neither TextViews nor ViewGroups add nothing, so a leaf view gives "".
     */
    private static String text(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void authorsArticleOpensWithItsTextIsFavouritedUnfavouritedAndRecorded() throws Exception {
        // Only t1 and t2 are by "Author A", so the wait below expects exactly two rows.
        final Activity authorList = Robolectric.buildActivity(X_AuthorTaleListActivity.class,
                X_AuthorTaleListActivity.Instance(RuntimeEnvironment.getApplication(), "Author A")).setup().get();
        final RecyclerView list = ((RefreshRecyclerView) authorList.findViewById(R.id.recyle_view)).real();
        idleUntil(() -> list.getAdapter().getItemCount() == 2, 5000);
        layOut(authorList);
        assertEquals("Author A", ((Toolbar) authorList.findViewById(R.id.toolbar)).getTitle().toString());
        // The test expects the row at position 1 to be t2, since the reader must then show "Second
        // tale".
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        XWWorksReadActivity reader = open(nextStarted());
        String shown = text(reader.findViewById(R.id.main_view));
        assertTrue(shown, shown.contains("Second tale") && shown.contains("Text of the second"));

        View favourite = reader.findViewById(R.id.btnRight);
        // The first tap stores t2 as a favourite and shows the success toast; the second tap below
        // removes it again.
        favourite.performClick();
        assertTrue(XApp.getInstance().getDBHelper().hasFavTale("t2"));
        assertEquals(reader.getString(R.string.xw_hint_title_add_fav_success), ShadowToast.getTextOfLatestToast());
        favourite.performClick();
        assertFalse(XApp.getInstance().getDBHelper().hasFavTale("t2"));

        // Leaving the reader is what must write the history row, looked up by the tale id "t2".
        reader.onBackPressed();
        BBTaleRecord record = XApp.getInstance().getDBHelper().getTaleHistoryDao().queryForId("t2");
        assertEquals("Second tale", record.title);

        // Position 0 of the reopened reader holds the author view. Tapping it must start the
        // author list with the name in the "author_name" extra.
        reader = open(XWWorksReadActivity.Instance(RuntimeEnvironment.getApplication(), record));
        ((RecyclerView) reader.findViewById(R.id.main_view)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.txt_author).performClick();
        Intent author = nextStarted();
        assertEquals(X_AuthorTaleListActivity.class.getName(), author.getComponent().getClassName());
        assertEquals("Author A", author.getStringExtra("author_name"));
    }

    @Test
    public void historyRowWithoutCachedTextFetchesThatArticleFromTheStore() throws Exception {
        // The record carries only id, title and author, with no text. The reader must fetch t2 by
        // its id, and the check on t1's text makes sure that no other tale is shown.
        BBTaleRecord record = new BBTaleRecord();
        record.id = "t2";
        record.title = "Second tale";
        record.author = "Author A";
        XWWorksReadActivity reader = open(XWWorksReadActivity.Instance(RuntimeEnvironment.getApplication(), record));
        String shown = text(reader.findViewById(R.id.main_view));
        assertTrue(shown, shown.contains("Text of the second"));
        assertFalse(shown, shown.contains("Text of the first"));
    }

    @Test
    public void articleMissingFromTheStoreClosesTheReaderWithAMessage() throws Exception {
        // No tale with id "t9" was put, so the reader must finish on its own and leave the content
        // error toast.
        BBTale gone = new BBTale();
        gone.id = "t9";
        final XWWorksReadActivity reader = Robolectric.buildActivity(XWWorksReadActivity.class,
                XWWorksReadActivity.Instance(RuntimeEnvironment.getApplication(), gone)).setup().get();
        idleUntil(reader::isFinishing, 5000);
        assertEquals(reader.getString(R.string.ft_hint_get_tale_content_err), ShadowToast.getTextOfLatestToast());
    }
}
