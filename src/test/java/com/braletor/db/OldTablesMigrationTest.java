/*
 * Swaps in `EarlierInstall` as the application; before `XApp`'s own start it creates the V1 tables
 * and puts one row in each: a shelf book, a read record and a bookmark. The test then opens the
 * frame activity and expects the rows under the current types with ids rewritten ("yqk_77" to
 * "8__77", "88" to "8__88") and their fields carried over. It also expects the three old tables to
 * be gone from `sqlite_master`.
 */
package com.braletor.db;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;
import android.widget.GridView;

import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.braletor.AppTestBase;
import com.braletor.base.model.BookMarkInfo;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWFrameActivity;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.sql.SQLException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = OldTablesMigrationTest.EarlierInstall.class)
public class OldTablesMigrationTest extends AppTestBase {

    /** This install as an earlier version left it: a shelf book, a read book and a bookmark in the old tables. */
    public static class EarlierInstall extends XApp {
        @Override
        public void onCreate() {
            try {
                ConnectionSource db = XWorksDBHelper.getHelper(this).getConnectionSource();
                TableUtils.createTable(db, XWorkFavBookV1.class);
                XWorkFavBookV1 shelved = new XWorkFavBookV1();
                shelved.setBookId("yqk_77");
                shelved.setName("Old shelf book");
                shelved.setAuthorName("Old author");
                shelved.setLastReadChapterId("c3");
                DaoManager.createDao(db, XWorkFavBookV1.class).create(shelved);

                TableUtils.createTable(db, XNovelReadRecordV1.class);
                XNovelReadRecordV1 read = new XNovelReadRecordV1();
                read.bookId = "88";
                read.name = "Old read book";
                read.setLastReadTime(1000);
                DaoManager.createDao(db, XNovelReadRecordV1.class).create(read);

                TableUtils.createTable(db, BookMarkInfoV1.class);
                // The bookmark row is inserted with raw SQL, with offset and time passed as
                // strings "120" and "2000"; the test later expects the offset back as the int 120.
                DaoManager.createDao(db, BookMarkInfoV1.class).executeRaw(
                        "INSERT INTO tb_bookmarks (bookId, chapterId, chapterName, offset, firstLine, time) VALUES (?, ?, ?, ?, ?, ?)",
                        "yqk_77", "c3", "Chapter 3", "120", "It was night.", "2000");
            } catch (SQLException e) {
                // `onCreate` cannot throw the checked `SQLException`, so a failed setup is
                // rethrown unchecked and stops the app start.
                throw new IllegalStateException(e);
            }
            // Called last, so the app's start code finds the old rows already in place.
            super.onCreate();
        }
    }

    @Test
    public void firstStartMovesTheOldRowsIntoTheCurrentTablesAndDropsTheOldTables() throws Exception {
        Activity frame = Robolectric.buildActivity(XWFrameActivity.class).setup().get();
        assertEquals(2, ((GridView) frame.findViewById(R.id.gv_shelf)).getAdapter().getCount());
        XWorkFavBook shelved = null;
        // `shelved` stays null if no book has the rewritten id, and the next assertion then fails.
        for (XWorkFavBook book : ShelfDataSyncService.getFavBooks()) {
            if ("8__77".equals(book.getBookId())) {
                shelved = book;
            }
        }
        assertEquals("Old shelf book", shelved.getName());
        assertEquals("c3", shelved.getLastReadChapterId());

        XWorksDBHelper db = XApp.getInstance().getDBHelper();
        // Read record 88 is expected under "8__88", with its last read time of 1000 returned by
        // `getReadTime`.
        XNovelReadRecord read = db.getReadRecord("8__88");
        assertEquals("Old read book", read.name);
        assertEquals(1000, read.getReadTime());

        // The bookmark is looked up by the rewritten book id and must be the only one.
        List<BookMarkInfo> marks = db.getBookmarkDao().queryForEq("bookId", "8__77");
        assertEquals(1, marks.size());
        assertEquals("c3", marks.get(0).getChapterId());
        assertEquals(120, marks.get(0).getOffset());

        // Looks up any of the three old table names in `sqlite_master`; zero rows means all three
        // were dropped.
        Cursor old = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name IN (?, ?, ?)",
                new String[]{"table", "xw_favreads", "xw_readed", "tb_bookmarks"});
        assertEquals(0, old.getCount());
        old.close();
    }
}
