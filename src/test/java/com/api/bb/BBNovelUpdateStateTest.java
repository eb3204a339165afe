/*
 * Checks syncBookUpdateState by its effect on newChapterCount. For some sources it compares
 * chapter counts and for others update dates; it leaves the count alone for other sources or when
 * the cached copy has another source type.
 */
package com.api.bb;

import static org.junit.Assert.assertEquals;

import com.braletor.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rule behind the shelf's update badge: a fetched book against the cached copy.
 */
@RunWith(RobolectricTestRunner.class)
public class BBNovelUpdateStateTest extends AppTestBase {

    private static BBNovel novel(String id, int chapterCount, String updateDate) {
        BBNovel novel = new BBNovel();
        novel.id = id;
        novel.chapter_count = chapterCount;
        novel.updateDate = updateDate;
        return novel;
    }

    /** The new chapter count of the fetched book after comparing it with the cached one. */
    private static int sync(BBNovel fetched, BBNovel cached) {
        // Preset to 5 so that a count the sync did not touch shows as 5.
        fetched.newChapterCount = 5;
        fetched.syncBookUpdateState(cached);
        return fetched.newChapterCount;
    }

    @Test
    public void countSourcesCompareChaptersAndDateSourcesCompareUpdateDates() {
        for (String id : new String[] {"9__1", "4__1", "5__1"}) {
            // The same count with a later date gives 0; one more chapter gives -1.
            assertEquals(0, sync(novel(id, 10, "2024-02-01"), novel(id, 10, "2024-01-01")));
            assertEquals(-1, sync(novel(id, 11, "2024-01-01"), novel(id, 10, "2024-01-01")));
        }
        for (String id : new String[] {"3__1", "8__1", "7__1"}) {
            // new String gives an equal date that is a different object, so 0 here shows the dates
            // are compared by value; the extra chapter does not count.
            assertEquals(0, sync(novel(id, 11, new String("2024-01-01 08:00")), novel(id, 10, "2024-01-01 08:00")));
            assertEquals(-1, sync(novel(id, 10, "2024-02-01 08:00"), novel(id, 10, "2024-01-01 08:00")));
            // A cached copy without a date counts as changed.
            assertEquals(-1, sync(novel(id, 10, "2024-02-01 08:00"), novel(id, 10, null)));
        }
    }

    @Test
    public void otherSourcesAndAnotherSourcesCopyLeaveTheCountAsItWas() {
        assertEquals(5, sync(novel("21__1", 11, "2024-02-01"), novel("21__1", 10, "2024-01-01")));
        BBNovel cachedElsewhere = novel("9__1", 10, "2024-01-01").setSrcType(4);
        assertEquals(5, sync(novel("9__1", 11, "2024-02-01"), cachedElsewhere));
    }
}
