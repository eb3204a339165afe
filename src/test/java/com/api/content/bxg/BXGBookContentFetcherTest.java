/*
 * Checks the source-4 fetcher. getBook reads the book page's cover, tips and catalog into a
 * BBNovel, including a dirId that is a URL prefix. The directory then numbers chapters from 1 up
 * to chapter_count, and each chapter is read from the dirId prefix plus its number.
 */
package com.api.content.bxg;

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
public class BXGBookContentFetcherTest extends SiteTestBase {

    /** Source 4: the book page's cover, tips and catalog; chapters numbered from the count, read under dirId. */
    @Test
    public void readsTheBookPageAndItsChaptersUnderDirId() throws Exception {
        BXGBookContentFetcher fetcher = new BXGBookContentFetcher();
        // No dirId is given; the book page supplies it, as asserted below.
        BBNovel novel = fetcher.getBook("4__/77.html", null);
        assertEquals("江湖行", novel.title);
        assertEquals("http://127.0.0.1:8765/4/cover/77.jpg", novel.cover);
        assertEquals("少年仗剑走天涯。", novel.brief);
        assertEquals("武侠修真", novel.category);
        assertEquals("沈舟", novel.author);
        assertEquals(100000, novel.words);
        assertEquals("2018-05-06 00:00", novel.updateDate);
        assertEquals(2, novel.chapter_count);
        // With this prefix and chapter_count 2, the chapters are 1 and 2, each read under
        // "/book/77-" followed by its number.
        assertEquals("/book/77-", novel.dirId);

        BaseBook book = BaseBook.createBaseBook(novel);
        clearCache(book);
        List<Chapter> directory = fetcher.getDirectoryFromNetAndSaveSync(book);
        assertEquals(2, directory.size());
        assertEquals("2", directory.get(1).id);
        // Names are built from the number, so chapter 2 is named "第2章".
        assertEquals("第2章", directory.get(1).name);
        fetcher.getChapterContentFromNetAndSaveSync(book, "2");
        // Unlike some other sources, the text has no trailing newline or indent after its last
        // paragraph.
        assertEquals("\u3000\u3000他走下了山。\n\u3000\u3000山下是集市。", cachedChapter(book, "2"));
    }
}
