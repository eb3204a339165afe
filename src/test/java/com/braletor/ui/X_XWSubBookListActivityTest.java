/*
 * Tests the favourites list opened from the drawer's sublist item. Tales saved with addFavTale
 * show newest first by readTime. A tap on a row opens the reader with that tale, and the delete
 * view removes both the row and the stored favourite.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.braletor.AppTestBase;
import com.braletor.bean.BBTale;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class X_XWSubBookListActivityTest extends AppTestBase {

    private static void favourite(String id, String title, long readTime) {
        BBTale tale = new BBTale();
        tale.id = id;
        tale.title = title;
        tale.author = "Author A";
        // readTime sets the list order, and 1000 ms apart is enough here.
        tale.readTime = readTime;
        XApp.getInstance().getDBHelper().addFavTale(tale);
    }

    private static TextView name(RecyclerView list, int position) {
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txt_name);
    }

    @Test
    public void drawerItemListsTheFavouriteArticlesOpensAndDeletesThem() throws Exception {
        long now = System.currentTimeMillis();
        favourite("t1", "Older favourite", now - 2000);
        favourite("t2", "Newer favourite", now - 1000);

        Intent intent = fromDrawer(R.id.nav_read_sublist);
        assertEquals(X_XWSubBookListActivity.class.getName(), intent.getComponent().getClassName());
        final Activity screen = Robolectric.buildActivity(X_XWSubBookListActivity.class, intent).setup().get();
        idleUntil(() -> {
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyle_view);
            // The list may not exist yet when the wait starts, hence the null check, and both
            // favourites must be loaded.
            return list != null && list.getAdapter().getItemCount() == 2;
        }, 5000);
        // Laid out so that the view holders below can be found.
        layOut(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyle_view);
        // Newer first: t2 at now - 1000 comes before t1 at now - 2000.
        assertEquals("Newer favourite", name(list, 0).getText().toString());
        assertEquals("Older favourite", name(list, 1).getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main).performClick();
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XWWorksReadActivity.class.getName(), reader.getComponent().getClassName());
        // The reader gets the BBTale itself under ft_read_start_key.
        assertEquals("t2", ((BBTale) reader.getSerializableExtra("ft_read_start_key")).id);

        // Deleting the older row updates both the list and the database.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete).performClick();
        layOut(screen);
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(XApp.getInstance().getDBHelper().hasFavTale("t1"));
    }
}
