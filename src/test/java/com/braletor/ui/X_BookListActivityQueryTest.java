/*
 * Checks that a category's book list, when its cloud table cannot be read, shows the retry view
 * and the server error toast and lists no books.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.braletor.AppTestBase;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import space.sye.z.library.RefreshRecyclerView;

/**
 * The error path of the cloud query as a category's book list asks for it: a broken table.
 * (Paging and order are BookListActivityTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class X_BookListActivityQueryTest extends AppTestBase {

    /**
     * Counts the adapter rows of the list wrapped by the refresh view.
     */
    private static int rows(RefreshRecyclerView view) {
        return view.real().getAdapter().getItemCount();
    }

    private static X_BookListActivity openCategory() {
        Intent intent = X_BookListActivity.Instance(RuntimeEnvironment.getApplication(), "B_D1DLaBook", "言情", "言情", "-rateUp", "");
        return Robolectric.buildActivity(X_BookListActivity.class, intent).setup().get();
    }

    @Test
    public void aBrokenTableShowsTheRetryView() throws Exception {
        // The JSON array stops after its first field, so the table's content is not valid JSON.
        putRows("B_D1DLaBook", "[{\"id\":\"21__1\",");
        final X_BookListActivity activity = openCategory();
        final View retry = activity.findViewById(R.id.networkTips);
        idleUntil(() -> retry.getVisibility() == View.VISIBLE, 5000);
        assertEquals(activity.getString(R.string.txt_server_error), ShadowToast.getTextOfLatestToast());
        // No rows may be listed even though the table was not empty.
        assertEquals(0, rows(activity.recyclerView));
    }
}
