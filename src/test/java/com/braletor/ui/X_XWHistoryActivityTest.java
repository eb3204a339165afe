/*
 * Tests the reading history screen, which merges novel read records and tale history from the DB
 * helper into one list, newest read first. Records are written straight through the DB helper
 * before the screen opens, or by running the tale reader while the screen is open. Tapping a row's
 * main view opens a tale in the reader or a novel on its detail page, and the delete view removes
 * the row and its record. The last test spaces reads a month apart, beyond an int's range in
 * milliseconds, and expects a reread tale to move to the top.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.api.bb.XNovelReadRecord;
import com.braletor.AppTestBase;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.bean.BBTaleRecord;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class X_XWHistoryActivityTest extends AppTestBase {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static void readNovel(String id, String name, long readTime) {
        XNovelReadRecord record = new XNovelReadRecord();
        record.bookId = id;
        record.name = name;
        record.srcType = 3;
        record.cover = "";
        // Stored through createOrUpdateReadRecord, and the read time orders the history.
        record.setLastReadTime(readTime);
        XApp.getInstance().getDBHelper().createOrUpdateReadRecord(record);
    }

    private static void readTale(String id, String title, long readTime) {
        BBTaleRecord record = new BBTaleRecord();
        record.id = id;
        record.title = title;
        record.author = "Author A";
        record.readTime = readTime;
        // Tales are stored by addTaleHistory, not as read records, yet they appear in the same
        // list.
        XApp.getInstance().getDBHelper().addTaleHistory(record);
    }

    /** Opens the history from the drawer and waits for its list. */
    private Activity openHistory() throws Exception {
        Intent intent = fromDrawer(R.id.nav_read_history);
        assertEquals(X_XWHistoryActivity.class.getName(), intent.getComponent().getClassName());
        final Activity history = Robolectric.buildActivity(X_XWHistoryActivity.class, intent).setup().get();
        layOut(history);
        // The list fills after the screen starts, so opening waits up to 5000 for a first row.
        idleUntil(() -> list(history).getAdapter().getItemCount() > 0, 5000);
        return history;
    }

    private static RecyclerView list(Activity history) {
        return (RecyclerView) history.findViewById(R.id.recyle_view);
    }

    private static List<String> names(Activity history) {
        // Every row is laid out first, because findViewHolderForAdapterPosition returns null for
        // rows that are not laid out. This means the whole list must fit on screen.
        layOut(history);
        RecyclerView list = list(history);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_name)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity history, int position, int viewId) {
        layOut(history);
        // viewId picks the part of the row: main opens the item and delete removes it.
        list(history).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    @Test
    public void historyFromDrawerListsNovelsAndTalesNewestFirstOpensAndDeletesRows() throws Exception {
        long now = System.currentTimeMillis();
        // Inserted out of order, with the tale between the two novels in time: 3, 1 and 2 days
        // back.
        readNovel("3__1001", "Old novel", now - 3 * DAY);
        readTale("t1", "Tale", now - DAY);
        readNovel("3__1002", "New novel", now - 2 * DAY);

        Activity history = openHistory();
        // Newest first across both kinds: the tale (1 day back), the new novel (2 days) and the
        // old novel (3 days).
        assertEquals(Arrays.asList("Tale", "New novel", "Old novel"), names(history));

        tap(history, 0, R.id.main);
        Intent tale = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XWWorksReadActivity.class.getName(), tale.getComponent().getClassName());
        // The reader receives the tale record itself as a serializable extra.
        assertEquals("t1", ((BBTaleRecord) tale.getSerializableExtra("ft_read_start_key")).id);

        tap(history, 1, R.id.main);
        Intent novel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XWNovelDetailActivity.class.getName(), novel.getComponent().getClassName());
        assertEquals("3__1002", novel.getStringExtra("book_id"));

        // Position 2 is the old novel, and deleting it also removes its read record.
        tap(history, 2, R.id.delete);
        assertEquals(Arrays.asList("Tale", "New novel"), names(history));
        assertNull(XApp.getInstance().getDBHelper().getReadRecord("3__1001"));
    }

    @Test
    public void aTaleReadWhileTheHistoryIsEmptyShowsInIt() throws Exception {
        // The tale's content on the server, so the reader has a paragraph to load.
        putRows("BBTale", "[{\"id\":\"t1\",\"title\":\"Tale\",\"author\":\"Author A\","
                + "\"formatContent\":[{\"type\":0,\"uri\":\"First paragraph\"}]}]");
        final Activity history = Robolectric.buildActivity(X_XWHistoryActivity.class, fromDrawer(R.id.nav_read_history)).setup().get();
        layOut(history);
        // With no history the list is hidden.
        assertEquals(View.GONE, list(history).getVisibility());

        BBTaleRecord record = new BBTaleRecord();
        record.id = "t1";
        record.title = "Tale";
        record.author = "Author A";
        final XWWorksReadActivity reader = Robolectric.buildActivity(XWWorksReadActivity.class,
                XWWorksReadActivity.Instance(RuntimeEnvironment.getApplication(), record)).setup().get();
        // Each try advances the main looper by 100 ms, letting the reader's delayed tasks run,
        // until its content list has a row.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((RecyclerView) reader.findViewById(R.id.main_view)).getAdapter().getItemCount() > 0;
        }, 5000);
        // Leaving the reader after reading should bring the tale into the history that is already
        // open.
        reader.onBackPressed();

        // The history updates without being reopened.
        idleUntil(() -> list(history).getVisibility() == View.VISIBLE, 5000);
        assertEquals(Arrays.asList("Tale"), names(history));
    }

    @Test
    public void historyKeepsOrderOverLongGapsAndMovesARereadTaleToTheTop() throws Exception {
        long now = System.currentTimeMillis();
        putRows("BBTale", "[{\"id\":\"t1\",\"title\":\"Tale\",\"author\":\"Author A\","
                + "\"formatContent\":[{\"type\":0,\"uri\":\"First paragraph\"}]}]");
        // Read times a month apart differ by more than an int holds.
        readTale("t1", "Tale", now - 60 * DAY);
        readNovel("3__1001", "Novel", now - 30 * DAY);

        Activity history = openHistory();
        // The novel was read 30 days after the tale, so it comes first. 30 days come to
        // 2,592,000,000 ms, above the int limit of 2,147,483,647.
        assertEquals(Arrays.asList("Novel", "Tale"), names(history));

        // Position 1 is the tale. Its tap starts the reader, whose intent is then built into an
        // activity.
        tap(history, 1, R.id.main);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final XWWorksReadActivity reader = Robolectric.buildActivity(XWWorksReadActivity.class, intent).setup().get();
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((RecyclerView) reader.findViewById(R.id.main_view)).getAdapter().getItemCount() > 0;
        }, 5000);
        // Going back after the reread should move the tale above the novel, which has not been
        // read since.
        reader.onBackPressed();

        // Checked straight after going back, with no wait.
        assertEquals(Arrays.asList("Tale", "Novel"), names(history));
    }
}
