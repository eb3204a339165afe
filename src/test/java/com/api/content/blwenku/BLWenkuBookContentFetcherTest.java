/*
 * Checks the source-18 fetcher on an article split over pages. getBook reads the first page, which
 * gives the book's details and a page count reported as chapter_count. The directory fetch then
 * lists one chapter per page and stores the first page's text as chapter 1 on the way. Only
 * chapter 2 needs its own download.
 */
package com.api.content.blwenku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.content.BookContentFetcherCollection;

import com.api.bb.BBNovel;
import com.api.content.Chapter;
import com.braletor.SiteTestBase;
import com.brimeto.base.rank.BaseBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLWenkuBookContentFetcherTest extends SiteTestBase {

    /**
     * Source 18: an article over pages. The first page gives the book and the page count and is
     * cached as chapter 1 (text in the content block); later pages keep the text after it.
     */
    @Test
    public void readsAnArticleOverItsPages() throws Exception {
        BLWenkuBookContentFetcher fetcher = new BLWenkuBookContentFetcher();
        // No dirId is passed; the id alone locates the article's first page.
        BBNovel novel = fetcher.getBook("18__a/1801.html", null);
        assertEquals("18__a/1801.html", novel.id);
        assertEquals("雨夜", novel.title);
        assertEquals("林风", novel.author);
        assertEquals("雨夜里的相遇。 都市 治愈", novel.brief);
        // Category 0 is the first name in the source's list, as CategoryTest checks; an unknown
        // breadcrumb name gives -1 instead.
        assertEquals(0, novel.categoryId);
        // Two pages here, so the directory below has two entries with ids "1" and "2".
        assertEquals(2, novel.chapter_count);

        BaseBook book = book("18__a/1801.html");
        clearCache(book);
        List<Chapter> directory = fetcher.getDirectoryFromNetAndSaveSync(book);
        assertEquals(2, directory.size());
        assertEquals("2", directory.get(1).id);
        // Chapter 1 is cached although no chapter request was made for it; the directory fetch
        // stored the first page's text.
        assertTrue(BookContentFetcherCollection.hasCached(book, "1"));
        assertEquals("\u3000\u3000雨一直下。\n\u3000\u3000她撑着伞。\n\u3000\u3000", cachedChapter(book, "1"));
        fetcher.getChapterContentFromNetAndSaveSync(book, "2");
        assertEquals("\u3000\u3000雨停了。\n\u3000\u3000天亮了。\n\u3000\u3000", cachedChapter(book, "2"));
    }
}
