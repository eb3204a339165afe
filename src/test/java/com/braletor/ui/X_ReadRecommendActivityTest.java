/*
 * Checks that the end-of-book screen recommends other books of the finished book's category, taken
 * from the table of that book's source. A second book, from another source, must get its books
 * from another table.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.api.bb.BBNovel;
import com.braletor.StoreTestBase;
import com.braletor.read.R;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class X_ReadRecommendActivityTest extends StoreTestBase {

    @Test
    public void theEndOfABookRecommendsOtherBooksOfItsCategoryFromItsSourcesTable() throws Exception {
        // "B_JJBook" holds the finished book, two books with its category value 3, and one with 4.
        // "B_EWXBook" holds another book with 3.
        putRows("B_JJBook", rows(novel("9__801", "读完的书", "甲", 3), novel("9__802", "同类甲", "乙", 3),
                novel("9__803", "同类乙", "丙", 3), novel("9__804", "别类", "丁", 4)));
        putRows("B_EWXBook", rows(novel("7__805", "文学同类", "戊", 3)));

        // as the reader opens it at a book's end
        final X_ReadRecommendActivity end = open(novel("9__801", "读完的书", "甲", 3));
        // The finished book itself, the book of another category and the row of the other table
        // must all be missing.
        idleUntil(() -> shows(end, "同类甲") && shows(end, "同类乙"), 10000);
        assertEquals(View.VISIBLE, end.findViewById(R.id.txt_title).getVisibility());
        assertFalse(shows(end, "读完的书"));
        assertFalse(shows(end, "别类"));
        assertFalse(shows(end, "文学同类"));

        // a book of another source than 9 gets its recommendations from table B_EWXBook
        final X_ReadRecommendActivity other = open(novel("7__806", "另一本", "己", 3));
        idleUntil(() -> shows(other, "文学同类"), 10000);
        assertFalse(shows(other, "同类甲"));
    }

    /**
     * Turns the test row into a BBNovel with Gson and starts the screen for it with the flag set
     * to true.
     */
    private static X_ReadRecommendActivity open(JSONObject row) {
        BBNovel book = new Gson().fromJson(row.toString(), BBNovel.class);
        return start(X_ReadRecommendActivity.Instance(app(), book, true), X_ReadRecommendActivity.class);
    }
}
