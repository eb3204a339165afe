/*
 * Starts the launcher's frame activity so its shelf grid is live behind the detail page, then
 * opens the novel detail activity through its `Instance` intent for a hand-built source-3 book and
 * clicks the shelf button twice. Each click is checked three ways: the shelf adapter's count moves
 * by one, the database row for the book id appears or disappears, and the button label flips
 * between the add and delete hints. Both screens are kept in fields so the `@After` method can
 * shut them down even when an assertion fails partway.
 */
package com.braletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.braletor.AppTestBase;
import com.braletor.app.util.AppSettings;
import com.braletor.api.util.ContentUtils;
import com.braletor.db.XWorksDBHelper;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWFrameActivity;
import com.braletor.widget.FTGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The detail page's shelf button, opened as the book lists open it, with the shelf screen behind.
 */
@RunWith(RobolectricTestRunner.class)
public class XWNovelDetailFavTest extends AppTestBase {

    private ActivityController<XWFrameActivity> shelfScreen;
    private ActivityController<XWNovelDetailActivity> detailScreen;

    /** Closes the screens as leaving the app does. */
    @After
    public void closeScreens() {
        // The detail screen is closed before the shelf screen, the reverse of the order they were
        // opened in; null entries are skipped so a test that failed before building a screen still
        // tears down the other.
        for (ActivityController<?> screen : new ActivityController<?>[] {detailScreen, shelfScreen}) {
            if (screen != null) {
                screen.pause().stop().destroy();
            }
        }
    }

    /**
     * When traditional-character mode is on the labels are converted with `s2t`, so the expected
     * string goes through the same conversion before it is compared with the button text.
     */
    private static String shown(String text) {
        return AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(text) : text;
    }

    @Test
    public void shelfButtonAddsTheBookToTheShelfAndRemovesItAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shelfScreen = Robolectric.buildActivity(XWFrameActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        XWFrameActivity frame = shelfScreen.get();
        // The adapter is read once and kept final so the wait lambdas can use it; its count before
        // any click is the baseline, because the shelf may already hold books.
        final ListAdapter shelf = ((FTGridView) frame.findViewById(R.id.gv_shelf)).getAdapter();
        final int before = shelf.getCount();
        BBNovel novel = new BBNovel();
        novel.id = "3__1001";
        novel.title = "山间小记";
        novel.author = "林木";
        novel.cover = "http://127.0.0.1:8765/covers/1001.jpg";
        novel.setSrcType(3);
        detailScreen = Robolectric.buildActivity(XWNovelDetailActivity.class,
                XWNovelDetailActivity.Instance(app, novel)).setup();
        XWNovelDetailActivity page = detailScreen.get();
        // Drains the main looper so work the detail page posted during setup has run before the
        // button label is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView button = (TextView) page.findViewById(R.id.btn_add_fav);
        XWorksDBHelper db = XApp.getInstance().getDBHelper();

        assertEquals(shown(app.getString(R.string.xw_hint_add_to_fav)), button.getText().toString());
        button.performClick();
        // The shelf updates asynchronously, so the test waits up to 5000 ms for the count to reach
        // the baseline plus one before it checks the database and the label.
        idleUntil(() -> shelf.getCount() == before + 1, 5000);
        assertEquals("山间小记", db.getFavBookByBookId("3__1001").getName());
        assertEquals(shown(app.getString(R.string.xw_hint_delete_to_fav)), button.getText().toString());

        button.performClick();
        // The second click must bring the count back to exactly the baseline; the database and
        // label checks only run after that.
        idleUntil(() -> shelf.getCount() == before, 5000);
        assertNull(db.getFavBookByBookId("3__1001"));
        assertEquals(shown(app.getString(R.string.xw_hint_add_to_fav)), button.getText().toString());
    }
}
