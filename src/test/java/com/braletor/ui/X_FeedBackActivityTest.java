/*
 * Robolectric tests of the feedback screen. open() waits until the list holds the expected number
 * of earlier entries and loading has ended. send() types a question, taps send and returns the
 * toast that answers it. The first test opens from the drawer with stored feedback and a pending
 * reply flag, and checks the listed entry, the cleared flag, a refused short question and a sent
 * one. The second checks the five-character rule, which ignores spaces, and the refusal of a
 * repeated question.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.api.bb.UserAppState;
import com.braletor.AppTestBase;
import com.braletor.read.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.bmob.v3.BmobInstallation;

@RunWith(RobolectricTestRunner.class)
public class X_FeedBackActivityTest extends AppTestBase {

    private X_FeedBackActivity open(Intent intent, final int earlier) throws Exception {
        final X_FeedBackActivity screen = Robolectric.buildActivity(X_FeedBackActivity.class, intent).setup().get();
        // Both conditions are needed: the count alone could match before loading ends, for example
        // 0 before any query returns.
        idleUntil(() -> list(screen).getAdapter().getCount() == earlier && !screen.isShowingLoading(), 5000);
        return screen;
    }

    private static ListView list(X_FeedBackActivity screen) {
        return (ListView) screen.findViewById(R.id.content_list);
    }

    /**
     * Builds the row anew through the adapter with no view to reuse, so the position need not be
     * laid out on screen.
     */
    private static TextView row(X_FeedBackActivity screen, int position, int viewId) {
        ListView list = list(screen);
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(viewId);
    }

    /** Types the question and taps send; gives the toast that answers. */
    private static String send(final X_FeedBackActivity screen, String question) throws Exception {
        // Clears earlier toasts so that the wait below ends only on the toast this send causes.
        ShadowToast.reset();
        ((TextView) screen.findViewById(R.id.txt_question_content)).setText(question);
        screen.findViewById(R.id.btn_sub).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void feedbackFromDrawerListsEarlierOnesSendsANewOneAndClearsTheNewReply() throws Exception {
        // Feedback rows whose BID equals this installation id belong to this device. Row "2" has
        // another BID, so only one earlier entry is expected.
        String me = new BmobInstallation().getInstallationId();
        putRows("FeedBack", "[{\"id\":\"1\",\"BID\":\"" + me + "\",\"questContent\":\"早先的问题\",\"questionDate\":1000,"
                + "\"reply\":\"早先的回答\",\"updatedAt\":\"2018-01-02 12:30:00\"},"
                + "{\"id\":\"2\",\"BID\":\"someone-else\",\"questContent\":\"别人的问题\",\"questionDate\":2000}]");
        // The flag is set both in the stored "UserAppState" row and in the app's in-memory state,
        // so the test can check that opening the screen clears each one.
        putRows("UserAppState", "[{\"objectId\":\"s1\",\"hasNewReply\":true}]");
        UserAppState state = new UserAppState();
        state.setObjectId("s1");
        state.hasNewReply = true;
        XApp.getInstance().setAppUserState(state);

        final X_FeedBackActivity screen = open(fromDrawer(R.id.nav_feedback), 1);
        assertEquals("早先的问题", row(screen, 0, R.id.txt_question_content).getText().toString());
        assertEquals("早先的回答", row(screen, 0, R.id.txt_reply_content).getText().toString());
        // The stored "2018-01-02 12:30:00" must be shown cut to the minute.
        assertEquals("2018-01-02 12:30", row(screen, 0, R.id.txt_reply_date).getText().toString());
        assertFalse(XApp.getInstance().getAppUserState().hasNewReply);
        // The stored flag is polled rather than read once, since the row is written after the
        // in-memory flag is already cleared.
        idleUntil(() -> !rows("UserAppState").getJSONObject(0).getBoolean("hasNewReply"), 5000);

        // "太短了" has three characters, below the five needed, so it is refused and the list keeps
        // its one entry.
        assertEquals(screen.getString(R.string.hint_tip_question_content_short), send(screen, "太短了"));
        assertEquals(1, list(screen).getAdapter().getCount());

        assertEquals(screen.getString(R.string.hint_new_feedback_tip), send(screen, "阅读时字体太小了"));
        // The new question must be listed at position 0, above the older one, with its reply part
        // hidden because there is no reply yet.
        assertEquals("阅读时字体太小了", row(screen, 0, R.id.txt_question_content).getText().toString());
        assertEquals(View.GONE, list(screen).getAdapter().getView(0, null, list(screen)).findViewById(R.id.v_reply).getVisibility());
        JSONArray saved = rows("FeedBack");
        // The two put rows plus the new one; the new one is the third, stamped with this device's
        // BID.
        assertEquals(3, saved.length());
        assertEquals("阅读时字体太小了", saved.getJSONObject(2).getString("questContent"));
        assertEquals(me, saved.getJSONObject(2).getString("BID"));
    }

    @Test
    public void feedbackNeedsFiveCharactersBesideSpacesAndIsNotSentTwice() throws Exception {
        X_FeedBackActivity screen = open(X_FeedBackActivity.Instance(XApp.getInstance()), 0);

        // Only the four characters between the spaces count, so this is refused; "正好五个字" has
        // exactly five and is accepted.
        assertEquals(screen.getString(R.string.hint_tip_question_content_short), send(screen, "  四个字儿  "));
        assertEquals(screen.getString(R.string.hint_new_feedback_tip), send(screen, "正好五个字"));
        // The same text a second time gets the repeat toast, and nothing more is listed or stored.
        assertEquals(screen.getString(R.string.hint_tip_question_content_repeat), send(screen, "正好五个字"));
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals(1, rows("FeedBack").length());
    }
}
