/*
 * Checks the source-17 fetcher. getBook reads the book page under /read/ for details, and the
 * directory comes from that page's chapter list. Chapters are fetched by numeric id and read back
 * from the cache, which is cleared before the directory fetch.
 */
package com.api.content.yushuwu;

import static org.junit.Assert.assertEquals;

import com.api.bb.BBNovel;
import com.api.content.Chapter;
import com.braletor.SiteTestBase;
import com.brimeto.base.rank.BaseBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YuShuWuBookContentFetcherTest extends SiteTestBase {

    /** Source 17: the book page under /read/ (details and chapter list) and chapter pages. */
    @Test
    public void readsTheBookPageItsChapterListAndChapters() throws Exception {
        YuShuWuBookContentFetcher fetcher = new YuShuWuBookContentFetcher();
        // No dirId is passed; the id alone locates the book page.
        BBNovel novel = fetcher.getBook("17__1701", null);
        assertEquals("雪国", novel.title);
        assertEquals("冬至", novel.author);
        assertEquals("玄幻", novel.category);
        assertEquals("冰雪中的王国。", novel.brief);
        // The date has no time part, unlike the minute-precision dates of other sources.
        assertEquals("2018-05-06", novel.updateDate);
        assertEquals("http://127.0.0.1:8765/17/1701.jpg", novel.cover);

        BaseBook book = BaseBook.createBaseBook(novel);
        clearCache(book);
        List<Chapter> directory = fetcher.getDirectoryFromNetAndSaveSync(book);
        assertEquals(2, directory.size());
        // Ids are numbers, so the second entry is "2".
        assertEquals("2", directory.get(1).id);
        assertEquals("第二章 冰河", directory.get(1).name);
        fetcher.getChapterContentFromNetAndSaveSync(book, "2");
        // A single paragraph, with no trailing newline or indent.
        assertEquals("\u3000\u3000河面结了冰。", cachedChapter(book, "2"));
    }
}
