/*
 * Checks the source-21 fetcher, whose book page also carries the chapter list. getBook parses the
 * details and writes that list to the cache. The directory is then read from the primary cache,
 * not the net, and a chapter is fetched by its path id. The cache is cleared before getBook
 * because getBook does the caching here.
 */
package com.api.content.d1dla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.bb.BBNovel;
import com.api.content.Chapter;
import com.braletor.SiteTestBase;
import com.brimeto.base.rank.BaseBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Du1DuLaBookContentFetcherTest extends SiteTestBase {

    /** Source 21: the book page (title, author, latest chapter, brief, the chapter list it also caches) and chapter pages. */
    @Test
    public void readsTheBookPageWithItsDirectoryAndChapters() throws Exception {
        Du1DuLaBookContentFetcher fetcher = new Du1DuLaBookContentFetcher();
        // Cleared first: clearing after getBook would erase the directory that getBook just saved
        // and that is read back below.
        clearCache(book("21__2101"));

        BBNovel novel = fetcher.getBook("21__2101", null);
        assertEquals("古城", novel.title);
        assertEquals("白露", novel.author);
        assertEquals("历史", novel.category);
        assertEquals("第二章 城门", novel.latestChapterName);
        // The page's form is kept, without the leading slash that the directory ids below carry.
        assertEquals("2101/2.html", novel.latestChapterId);
        assertEquals("一座古城的往事。\n风雨百年。", novel.brief);
        assertEquals("http://127.0.0.1:8765/21/2101.jpg", novel.cover);
        assertEquals(2, novel.chapter_count);
        // Words are estimated at 3000 to 4999 a chapter.
        assertTrue(String.valueOf(novel.words), novel.words >= 2 * 3000 && novel.words < 2 * 5000);

        BaseBook book = BaseBook.createBaseBook(novel);
        // Read from the cache only; two entries here show that getBook saved the list.
        List<Chapter> directory = fetcher.getDirectoryFromPrimaryCacheSync(book);
        assertEquals(2, directory.size());
        assertEquals("/2101/1.html", directory.get(0).id);
        assertEquals("第一章 城墙", directory.get(0).name);
        // Chapter ids are whole paths and are passed to the fetch unchanged.
        fetcher.getChapterContentFromNetAndSaveSync(book, "/2101/1.html");
        assertEquals("\u3000\u3000城墙很高。\n\u3000\u3000守卫很多。\n\u3000\u3000", cachedChapter(book, "/2101/1.html"));
    }
}
