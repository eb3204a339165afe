/*
 * Checks that HermesEventBus messages posted from a separate thread update the shelf's
 * ReadingAdapter once the main looper idles. A count message for a shelf book sets that book's
 * new-chapter count, and one for an unknown book id changes neither that book nor the shelf size.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.api.bb.XWorkFavBook;
import com.braletor.AppTestBase;
import com.braletor.read.R;
import com.braletor.widget.FTGridView;
import com.brimeto.base.utils.XMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Bus messages reaching the shelf: a new chapter count (message 271) that a reader or the
 * detail page posts from a worker thread reaches XWFrameActivity on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class XWFrameActivityBusTest extends AppTestBase {

    /**
     * join() makes the post complete before the caller idles the main looper, so any delivery
     * handed to the main thread is already queued when idle() runs.
     */
    private static void postFromWorker(int what, int arg1, Object obj) throws InterruptedException {
        final XMessage message = XMessage.obtain(what);
        message.arg1 = arg1;
        message.obj = obj;
        Thread worker = new Thread(() -> HermesEventBus.getDefault().post(message));
        worker.start();
        worker.join();
    }

    @Test
    public void aNewChapterCountFromAWorkerReachesOnlyItsShelfBook() throws Exception {
        // A plain setup() here, without AccountTestBase's launcher helper.
        XWFrameActivity activity = Robolectric.buildActivity(XWFrameActivity.class).setup().get();
        final ReadingAdapter shelf = (ReadingAdapter) ((FTGridView) activity.findViewById(R.id.gv_shelf)).getAdapter();
        final XWorkFavBook book = shelf.getItem(0);

        postFromWorker(271, 3, book.getBookId());
        // A book id that is not on the shelf, with a different count, so that a wrong match would
        // show up as 7 or as an added row.
        postFromWorker(271, 7, "3__not_on_shelf");
        // Runs the queued deliveries on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shelf.getItem(0).getNewChapterCnt());
        // The unknown id adds no book to the shelf.
        assertEquals(1, shelf.getCount());
    }
}
