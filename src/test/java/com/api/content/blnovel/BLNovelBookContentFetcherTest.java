/*
 * Checks the source-16 fetcher from book page to chapter text. getBook reads the page located by
 * the id and the given dirId, and the returned BBNovel is turned into a BaseBook. That BaseBook
 * then drives the directory download and one chapter download, and the stored text is read back
 * from the cache. The cache is cleared between getBook and the directory fetch, so what the test
 * reads is what these calls saved.
 */
package com.api.content.blnovel;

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
public class BLNovelBookContentFetcherTest extends SiteTestBase {

    /** Source 16: the book page under its dirId (details and the chapter table) and chapter pages cleaned of the site's banners. */
    @Test
    public void readsTheBookPageItsChapterTableAndChapters() throws Exception {
        BLNovelBookContentFetcher fetcher = new BLNovelBookContentFetcher();
        // The second argument is the dirId; the same value "7" comes back on the novel and is
        // checked below.
        BBNovel novel = fetcher.getBook("16__1601", "7");
        assertEquals("16__1601", novel.id);
        assertEquals("青梅", novel.title);
        assertEquals("竹马", novel.author);
        assertEquals("两小无猜。", novel.brief);
        assertEquals(56000, novel.words);
        assertTrue(novel.isFinished);
        assertEquals("2018-05-06 12:00", novel.updateDate);
        assertEquals("http://127.0.0.1:8765/16/7/1601.jpg", novel.cover);
        assertEquals("7", novel.dirId);

        // The BaseBook built from the parsed novel carries its id and dirId into the later
        // fetches.
        BaseBook book = BaseBook.createBaseBook(novel);
        clearCache(book);
        List<Chapter> directory = fetcher.getDirectoryFromNetAndSaveSync(book);
        assertEquals(2, directory.size());
        assertEquals("1", directory.get(0).id);
        assertEquals("第一章", directory.get(0).name);
        fetcher.getChapterContentFromNetAndSaveSync(book, "1");
        // Each paragraph starts with two ideographic spaces and the text ends with a newline plus
        // one more indent, so stripping banners must keep this paragraph layout.
        assertEquals("\u3000\u3000他们一起长大。\n\u3000\u3000", cachedChapter(book, "1"));
    }
}
