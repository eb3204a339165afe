package com.braletor.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.braletor.AppTestBase;
import com.braletor.read.R;
import com.braletor.ui.XApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The detail page's recommendations ask the source's table for books of the same category and
 * not the book itself (an equality and a not-equal query joined with and()).
 */
@RunWith(RobolectricTestRunner.class)
public class XWNovelDetailActivityQueryTest extends AppTestBase {

    @Test
    public void theBookItselfIsNeverRecommended() throws Exception {
        // the book's own rows come first, so that any page of the table would hold them
        StringBuilder rows = new StringBuilder("[");
        for (int i = 0; i < 21; i++) {
            rows.append("{\"cover\":\"\",\"id\":\"9__500\",\"title\":\"Self\",\"category\":\"穿越小说\"},");
        }
        for (int i = 1; i <= 20; i++) {
            rows.append(String.format("{\"cover\":\"\",\"id\":\"9__%d\",\"title\":\"O%02d\",\"category\":\"穿越小说\"}%s", i, i, i < 20 ? "," : "]"));
        }
        putRows("B_JJBook", rows.toString());
        // without the bundled recommendations, what the page shows comes from the table alone
        XApp.getInstance().getRecommendBooksList().clear();

        BBNovel book = new BBNovel();
        book.id = "9__500";
        book.title = "Self";
        book.cover = "";
        book.categoryId = 0;
        book.setSrcType(9);
        XWNovelDetailActivity activity = Robolectric.buildActivity(XWNovelDetailActivity.class,
                XWNovelDetailActivity.Instance(XApp.getInstance(), book)).setup().get();
        final View first = activity.findViewById(R.id.v_book1);
        idleUntil(() -> first.getVisibility() == View.VISIBLE, 5000);

        Set<String> shown = new HashSet<>();
        for (int id : new int[]{R.id.txt_name1, R.id.txt_name2, R.id.txt_name3}) {
            shown.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        assertEquals(3, shown.size());
        for (String title : shown) {
            assertEquals('O', title.charAt(0));
        }
    }
}
