/*
 * Puts `BBBookTopic` rows into the test store, then opens a topic the way action links do:
 * `AppUri.doAction` with a `topicId`, the recorded started intent, and the topic activity built
 * from it. For a known topic the list is expected to hold five rows: the description, the first
 * book, the recommendation title, then the other two books. Clicking a book row should start the
 * novel detail screen with that book's id. For an unknown id the screen should finish and show the
 * book-info error toast.
 */
package com.braletor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.braletor.AppTestBase;
import com.braletor.read.R;
import com.brimeto.base.push.AppUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class X_BookTopicDetailActivityTest extends AppTestBase {

    /**
     * Each call takes the next recorded start from the shadow application, so successive calls
     * consume intents in the order they were started.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens a topic by its id as the app's action links do. */
    private static Activity openTopic(String topicId) {
        AppUri.doAction(RuntimeEnvironment.getApplication(), AppUri.AppUri_TopicDetail, Collections.singletonMap("topicId", topicId));
        Intent intent = nextStarted();
        // The component is checked before the activity is built, so a link that resolved elsewhere
        // fails here rather than later.
        assertEquals(X_BookTopicDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(X_BookTopicDetailActivity.class, intent).setup().get();
    }

    private static String text(RecyclerView list, int position, int viewId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    @Test
    public void topicOpenedByItsIdShowsItsBooksAndOpensOne() throws Exception {
        // The "other" topic comes first so the screen must find `t1` by id, not just take the
        // first row; only Book one carries a brief.
        putRows("BBBookTopic", "[{\"id\":\"other\",\"title\":\"Other topic\"},"
                + "{\"id\":\"t1\",\"title\":\"Good books\",\"desc\":\"About the topic\",\"recommendTitles\":[\"Recommended\"],"
                + "\"bookList\":[{\"id\":\"3__1001\",\"title\":\"Book one\",\"cover\":\"\",\"brief\":\"Brief one\"},"
                + "{\"id\":\"3__1002\",\"title\":\"Book two\",\"cover\":\"\"},{\"id\":\"3__1003\",\"title\":\"Book three\",\"cover\":\"\"}]}]");
        final Activity topic = openTopic("t1");
        final RecyclerView list = (RecyclerView) topic.findViewById(R.id.book_list);
        // Five rows: the description header, Book one, the "Recommended" header, Book two and Book
        // three, matching the positions asserted below.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5, 5000);
        // `findViewHolderForAdapterPosition` returns null for positions that have not been laid
        // out, so the list is laid out before `text` reads any row.
        layOut(topic);

        assertEquals("Good books", ((Toolbar) topic.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("About the topic", text(list, 0, R.id.txt_desc));
        assertEquals("Book one", text(list, 1, R.id.txt_name));
        assertEquals("Recommended", text(list, 2, R.id.txt_desc));
        assertEquals("Book two", text(list, 3, R.id.txt_name));
        assertEquals("Book three", text(list, 4, R.id.txt_name));

        // Position 3 holds Book two, so the started detail intent should carry `book_id`
        // "3__1002".
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent detail = nextStarted();
        assertEquals(XWNovelDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3__1002", detail.getStringExtra("book_id"));
    }

    @Test
    public void unknownTopicClosesWithAMessage() throws Exception {
        // No topic rows are stored in this test, so "missing" is never found; finishing happens
        // asynchronously, hence the wait on `isFinishing`.
        final Activity topic = openTopic("missing");
        idleUntil(topic::isFinishing, 5000);
        assertEquals(topic.getString(R.string.ft_hint_get_book_info_error), ShadowToast.getTextOfLatestToast());
    }
}
