package com.api.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.bb.BBNovel;
import com.api.content.d1d.Du1DuBookContentFetcher;
import com.braletor.SiteTestBase;
import com.brimeto.base.rank.BaseBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookContentFetcherCollectionTest extends SiteTestBase {

    /** Source 3 (Du1DuBookContentFetcher): book page meta, mulu.htm directory, chapter pages. */
    @Test
    public void opensASource3BookThroughTheCollection() throws Exception {
        BaseBook book = book("3__1002");
        clearCache(book);
        BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(book);
        assertTrue(fetcher instanceof Du1DuBookContentFetcher);

        BBNovel novel = fetcher.getBook(book.id, null);
        assertEquals("夜行记", novel.title);
        assertEquals("石川", novel.author);
        assertEquals("灵异小说", novel.category);
        assertEquals("三个夜晚的小故事。", novel.brief);
        assertEquals("第三夜", novel.latestChapterName);
        assertEquals("/1002/3.html", novel.latestChapterId);
        assertEquals("2018-05-06 07:08", novel.updateDate);
        assertTrue(novel.isFinished);

        // The directory keeps the volume row.
        List<Chapter> directory = fetcher.getDirectoryFromPrimaryCacheSync(book);
        assertEquals(4, directory.size());
        assertTrue(directory.get(0).isVolume());
        assertEquals("上卷", directory.get(0).name);
        assertEquals("/1002/2.html", directory.get(2).id);
        assertEquals("第二夜", directory.get(2).name);

        String chapterId = directory.get(2).id;
        assertFalse(BookContentFetcherCollection.hasCached(book, chapterId));
        BookContentFetcherCollection.getChapterContentFromNetSync(book, chapterId);
        assertTrue(BookContentFetcherCollection.hasCached(book, chapterId));
        assertEquals("\u3000\u3000下起了雨。\n\u3000\u3000他躲进了庙里。", cachedChapter(book, chapterId));
    }
}
