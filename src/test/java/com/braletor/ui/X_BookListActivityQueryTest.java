package com.braletor.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.braletor.AppTestBase;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import space.sye.z.library.RefreshRecyclerView;

/**
 * The cloud query rules as a category's book list asks for them (MXCategoryFragment opens
 * source 21's categories by name, best rated first): equality on the category, the "-" order,
 * pages of ten that skip the rows already shown, and the error path of a broken table.
 */
@RunWith(RobolectricTestRunner.class)
public class X_BookListActivityQueryTest extends AppTestBase {

    /** The titles that a list shows, row by row. */
    static List<String> titles(RefreshRecyclerView view) {
        RecyclerView list = view.real();
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.txt_name)).getText().toString());
        }
        return titles;
    }

    private static int rows(RefreshRecyclerView view) {
        return view.real().getAdapter().getItemCount();
    }

    private static X_BookListActivity openCategory() {
        Intent intent = X_BookListActivity.Instance(RuntimeEnvironment.getApplication(), "B_D1DLaBook", "言情", "言情", "-rateUp", "");
        return Robolectric.buildActivity(X_BookListActivity.class, intent).setup().get();
    }

    @Test
    public void pagesFollowTheOrderSkipTheRowsShownAndEndEmpty() throws Exception {
        StringBuilder table = new StringBuilder("[{\"cover\":\"\",\"id\":\"21__99\",\"title\":\"Other\",\"category\":\"都市\",\"rateUp\":99}");
        for (int i = 1; i <= 20; i++) {
            table.append(String.format(",{\"cover\":\"\",\"id\":\"21__%d\",\"title\":\"B%02d\",\"category\":\"言情\",\"rateUp\":%d}", i, i, i));
        }
        putRows("B_D1DLaBook", table.append("]").toString());
        final X_BookListActivity activity = openCategory();
        idleUntil(() -> rows(activity.recyclerView) == 10, 5000);
        assertEquals(new HashSet<>(Arrays.asList("B20", "B19", "B18", "B17", "B16", "B15", "B14", "B13", "B12", "B11")),
                new HashSet<>(titles(activity.recyclerView)));

        // what the list's load-more calls when scrolled to its end
        activity.fetchData();
        idleUntil(() -> rows(activity.recyclerView) == 20, 5000);
        assertEquals(20, new HashSet<>(titles(activity.recyclerView)).size());

        // the third page starts past the last row
        String noMore = activity.getString(R.string.hint_no_more_data);
        activity.fetchData();
        idleUntil(() -> noMore.equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(20, rows(activity.recyclerView));
    }

    @Test
    public void aBrokenTableShowsTheRetryView() throws Exception {
        putRows("B_D1DLaBook", "[{\"id\":\"21__1\",");
        final X_BookListActivity activity = openCategory();
        final View retry = activity.findViewById(R.id.networkTips);
        idleUntil(() -> retry.getVisibility() == View.VISIBLE, 5000);
        assertEquals(activity.getString(R.string.txt_server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(activity.recyclerView));
    }
}
