/*
 * Checks what the first start of the app sets up, the one bundled book on the shelf and the
 * recommendation list, and that removing that book and restarting the app does not put it back.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.api.bb.XWorkFavBook;
import com.braletor.AppTestBase;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BundledBooksTest extends AppTestBase {

    private static int shelfCount() {
        // Builds a fresh shelf activity on each call, so the count reflects the stored shelf at
        // that moment.
        Activity frame = Robolectric.buildActivity(XWFrameActivity.class).setup().get();
        return ((GridView) frame.findViewById(R.id.gv_shelf)).getAdapter().getCount();
    }

    @Test
    public void firstStartShelvesTheBundledBookAndLoadsTheRecommendationsButALaterStartDoesNotShelveItAgain() {
        List<XWorkFavBook> shelf = ShelfDataSyncService.getFavBooks();
        assertEquals(1, shelf.size());
        assertEquals("21__1013", shelf.get(0).getBookId());
        assertEquals(1, shelfCount());
        // Five recommendations are loaded and the book 21__1006 is found in the cache.
        assertEquals(5, XApp.getInstance().getRecommendBooksList().size());
        assertNotNull(XApp.getInstance().getDBHelper().getCacheBook("21__1006"));

        ShelfDataSyncService.deleteBook(shelf.get(0));
        restartApp();

        assertTrue(ShelfDataSyncService.getFavBooks().isEmpty());
        assertEquals(0, shelfCount());
        assertTrue(XApp.getInstance().getRecommendBooksList().size() >= 5);
    }
}
