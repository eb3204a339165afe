/*
 * Checks the source-9 fetcher. getBook reads the info rows and then the first reading page, which
 * gives the page count and is cached as chapter 1. The directory is then fetched and chapters are
 * read under dirId, one of them being a taken-down page. The second test calls
 * preParseChapterContent directly on small documents. It pins which notice texts raise
 * BookOffLineException and which pages pass as chapters.
 */
package com.api.content.jj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.api.content.BookContentFetcherCollection;
import com.api.exception.BookOffLineException;

import com.api.bb.BBNovel;
import com.api.content.Chapter;
import com.braletor.SiteTestBase;
import com.brimeto.base.rank.BaseBook;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JJBookContentFetcherTest extends SiteTestBase {

    /**
     * Source 9: the book page's info rows, the first reading page (page count, chapter 1 cached
     * from it), chapters under dirId, and the page of a book taken down.
     */
    @Test
    public void readsTheBookAndItsReadingPagesAndSeesATakenDownBook() throws Exception {
        JJBookContentFetcher fetcher = new JJBookContentFetcher();
        // Cleared before getBook, because getBook writes chapter 1; clearing later would remove
        // what the test checks.
        clearCache(book("9__book/901"));

        BBNovel novel = fetcher.getBook("9__book/901", null);
        assertEquals("花开时节", novel.title);
        assertEquals("柳青", novel.author);
        assertEquals("言情小说", novel.category);
        assertTrue(novel.isFinished);
        assertEquals(400000, novel.words, 1);
        assertEquals("2018-05-06 00:00", novel.updateDate);
        assertEquals("春天的故事。\n花开了。", novel.brief);
        assertEquals("http://127.0.0.1:8765/9/901.jpg", novel.cover);
        assertEquals("/read/901/", novel.dirId);
        // Three reading pages, so the directory below has three entries.
        assertEquals(3, novel.chapter_count);

        BaseBook book = BaseBook.createBaseBook(novel);
        // Chapter 1 is cached with no chapter request or directory fetch, because getBook stored
        // it.
        assertTrue(BookContentFetcherCollection.hasCached(book, "1"));
        assertEquals("\u3000\u3000花开了。", cachedChapter(book, "1"));
        List<Chapter> directory = fetcher.getDirectoryFromNetAndSaveSync(book);
        assertEquals(3, directory.size());
        fetcher.getChapterContentFromNetAndSaveSync(book, "2");
        assertEquals("\u3000\u3000花谢了。", cachedChapter(book, "2"));

        try {
            // Chapter 3 is served as a takedown page; the fetch must throw and not save it as
            // chapter text.
            fetcher.getChapterContentFromNetAndSaveSync(book, "3");
            fail("a taken-down page must not be read as a chapter");
        } catch (BookOffLineException e) {
            // The exception carries the app's full book id, with the source prefix, not the site's
            // own id.
            assertEquals("9__book/901", e.getBookId());
        }
    }

    @Test
    public void offlineNoticesThrowWithTheAppsBookIdAndChaptersPass() throws Exception {
        JJBookContentFetcher fetcher = new JJBookContentFetcher();
        // Either notice alone inside a container div triggers the exception.
        for (String notice : new String[]{"此信息不存在", "如您的浏览器未自动跳转，请点击返回"}) {
            try {
                fetcher.preParseChapterContent("77", Jsoup.parse("<div class=\"container\"><p>" + notice + "</p></div>"));
                fail(notice);
            } catch (BookOffLineException offline) {
                // The site id "77" comes back as "9__77": the source number, two underscores, then
                // the site id.
                assertEquals("9__77", offline.getBookId());
            }
        }
        // Container text with no notice returns true.
        assertTrue(fetcher.preParseChapterContent("77", Jsoup.parse("<div class=\"container\">第一章 清晨</div>")));
        // Notice text outside the container class is not checked, so it also returns true.
        assertTrue(fetcher.preParseChapterContent("77", Jsoup.parse("<div id=\"content\">此信息不存在</div>")));
    }
}
