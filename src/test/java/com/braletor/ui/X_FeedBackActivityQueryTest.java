package com.braletor.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.braletor.AppTestBase;
import com.braletor.content.FeedBack;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The feedback screen's query: a question saved from this install comes back when the screen
 * opens again, and only this install's questions do (equality on BID).
 */
@RunWith(RobolectricTestRunner.class)
public class X_FeedBackActivityQueryTest extends AppTestBase {

    @Test
    public void aSavedQuestionComesBackWithoutOtherInstallsQuestions() throws Exception {
        putRows("FeedBack", "[{\"objectId\":\"f1\",\"id\":\"1\",\"BID\":\"OTHERINSTALL\",\"questContent\":\"另一台手机的问题\",\"questionDate\":1}]");
        ActivityController<X_FeedBackActivity> first = Robolectric.buildActivity(X_FeedBackActivity.class,
                X_FeedBackActivity.Instance(RuntimeEnvironment.getApplication())).setup();
        ((TextView) first.get().findViewById(R.id.txt_question_content)).setText("章节加载太慢了");
        first.get().findViewById(R.id.btn_sub).performClick();
        final String sent = first.get().getString(R.string.hint_new_feedback_tip);
        idleUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 5000);
        first.pause().stop().destroy();

        X_FeedBackActivity second = Robolectric.buildActivity(X_FeedBackActivity.class,
                X_FeedBackActivity.Instance(RuntimeEnvironment.getApplication())).setup().get();
        final ListView list = (ListView) second.findViewById(R.id.content_list);
        idleUntil(() -> list.getAdapter().getCount() > 0, 5000);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("章节加载太慢了", ((FeedBack) list.getAdapter().getItem(0)).questContent);
    }
}
