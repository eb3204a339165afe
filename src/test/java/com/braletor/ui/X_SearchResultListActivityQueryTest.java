/*
 * Checks that a title search, started as the search screen starts it, finds titles containing the
 * key in each table of the config's search list. Titles are read by binding every adapter
 * position, so rows not laid out are counted too.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.braletor.AppTestBase;
import com.braletor.ad.MXRConfig;
import com.braletor.app.util.AppSettings;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import space.sye.z.library.RefreshRecyclerView;

/**
 * A title search as the search screen starts it: the key matches part of a title, not another
 * field, in each of the config's search tables in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class X_SearchResultListActivityQueryTest extends AppTestBase {

    /** The titles that a list shows, row by row. */
    private static List<String> titles(RefreshRecyclerView view) {
        // Binds each position into a fresh holder of that position's view type, so every row is
        // read whether or not it was laid out.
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

    @Test
    public void aTitleSearchMatchesPartOfATitleInEachTable() throws Exception {
        // The search tables must be set in the config and the config loaded into the app before
        // the screen starts, since it reads the tables from there.
        MXRConfig config = MXRConfig.newDefault();
        config.searchTables = Arrays.asList("B_BXGBook", "B_D1DBook");
        AppSettings.getInstance().setADC(config);
        XApp.getInstance().loadAppConfig();
        // "山" is in "青山" and "山河". The third row has it only in its author "山人" and must not
        // match.
        putRows("B_BXGBook", "[{\"cover\":\"\",\"id\":\"4__1\",\"title\":\"青山\",\"author\":\"甲\"},"
                + "{\"cover\":\"\",\"id\":\"4__2\",\"title\":\"山河\",\"author\":\"乙\"},"
                + "{\"cover\":\"\",\"id\":\"4__3\",\"title\":\"Other\",\"author\":\"山人\"}]");
        putRows("B_D1DBook", "[{\"cover\":\"\",\"id\":\"3__1\",\"title\":\"山外\",\"author\":\"丙\"}]");

        Intent intent = X_SearchResultListActivity.InstanceForNovel(RuntimeEnvironment.getApplication(), "title", "山");
        final X_SearchResultListActivity activity = Robolectric.buildActivity(X_SearchResultListActivity.class, intent).setup().get();
        // Three matches are expected: two from "B_BXGBook" and "山外" from "B_D1DBook".
        idleUntil(() -> activity.recyclerView.real().getAdapter().getItemCount() == 3, 5000);
        assertEquals(new HashSet<>(Arrays.asList("青山", "山河", "山外")),
                new HashSet<>(titles(activity.recyclerView)));
    }
}
