/*
 * Checks the source-5 fetcher, which has the same shape as source 4. The book page gives the
 * cover, tips and catalog, plus a dirId that is a URL prefix. Chapters are numbered 1 to
 * chapter_count and read under that prefix.
 */
package com.api.content.fanfan;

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
public class FFBookContentFetcherTest extends SiteTestBase {

    /** Source 5: the book page's cover, tips and catalog; chapters numbered from the count, read under dirId. */
    @Test
    public void readsTheBookPageAndItsChaptersUnderDirId() throws Exception {
        FFBookContentFetcher fetcher = new FFBookContentFetcher();
        // No dirId is passed; it comes from the book page.
        BBNovel novel = fetcher.getBook("5__/55.html", null);
        assertEquals("海边", novel.title);
        assertEquals("http://127.0.0.1:8765/5/cover/55.jpg", novel.cover);
        assertEquals("一个渔村的夏天。", novel.brief);
        assertEquals("乡土风情", novel.category);
        assertEquals("陈潮", novel.author);
        // This overload compares as floating point with a tolerance of 1, so any words value
        // within one of 100000 passes.
        assertEquals(100000, novel.words, 1);
        assertEquals("2018-05-06 00:00", novel.updateDate);
        assertEquals(3, novel.chapter_count);
        assertEquals("/book/55-", novel.dirId);

        BaseBook book = BaseBook.createBaseBook(novel);
        clearCache(book);
        List<Chapter> directory = fetcher.getDirectoryFromNetAndSaveSync(book);
        assertEquals(3, directory.size());
        // Ids are plain numbers, so the third chapter's id is "3".
        assertEquals("3", directory.get(2).id);
        fetcher.getChapterContentFromNetAndSaveSync(book, "3");
        // A single paragraph, with no trailing newline or indent.
        assertEquals("\u3000\u3000船出海了。", cachedChapter(book, "3"));
    }
}
