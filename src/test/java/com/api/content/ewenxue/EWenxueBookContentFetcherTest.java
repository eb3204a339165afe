/*
 * Checks the source-7 fetcher. getBook reads the breadcrumb, list items and brief from the book
 * page. The directory comes from the book's mulu.htm, and chapters are read under the book's path
 * by their file-name ids. The cache is cleared before the directory fetch, so the chapter read
 * back was stored by this test.
 */
package com.api.content.ewenxue;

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
public class EWenxueBookContentFetcherTest extends SiteTestBase {

    /** Source 7: the book page's breadcrumb, list items and brief; mulu.htm; chapters under the book path. */
    @Test
    public void readsTheBookPageMuluAndChapters() throws Exception {
        EWenxueBookContentFetcher fetcher = new EWenxueBookContentFetcher();
        BBNovel novel = fetcher.getBook("7__701", null);
        assertEquals("风起时", novel.title);
        assertEquals("顾北", novel.author);
        assertEquals("仙侠", novel.category);
        assertTrue(novel.isFinished);
        assertEquals("2018-05-06 07:08", novel.updateDate);
        assertEquals("第二章 归来", novel.latestChapterName);
        // The latest chapter id includes the book directory, while directory ids hold only the
        // file name.
        assertEquals("/701/2.html", novel.latestChapterId);
        assertEquals("山中有风，风起时他下了山。", novel.brief);
        assertEquals("http://127.0.0.1:8765/7/701.jpg", novel.cover);

        BaseBook book = BaseBook.createBaseBook(novel);
        clearCache(book);
        List<Chapter> directory = fetcher.getDirectoryFromNetAndSaveSync(book);
        // Three entries for two chapters: index 0 is a volume header, so the second chapter sits
        // at index 2.
        assertEquals(3, directory.size());
        assertTrue(directory.get(0).isVolume());
        assertEquals("2.html", directory.get(2).id);
        assertEquals("第二章 归来", directory.get(2).name);
        // The bare file name is enough; the fetcher resolves it under the book's path.
        fetcher.getChapterContentFromNetAndSaveSync(book, "2.html");
        assertEquals("\u3000\u3000风停了。\n\u3000\u3000他回来了。", cachedChapter(book, "2.html"));
    }
}
