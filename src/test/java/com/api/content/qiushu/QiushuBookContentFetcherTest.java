/*
 * Checks the source-19 fetcher. The book page supplies the breadcrumb, title block and intro, plus
 * the full chapter list used by the directory fetch. Chapter pages are read by their file-name ids
 * and come back without scripts, links or entities. The cache is cleared before the directory
 * fetch.
 */
package com.api.content.qiushu;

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
public class QiushuBookContentFetcherTest extends SiteTestBase {

    /** Source 19: the book page (breadcrumb, title block, intro, the full chapter list) and chapter pages cleaned of scripts, links and entities. */
    @Test
    public void readsTheBookPageItsFullListAndCleanChapters() throws Exception {
        QiushuBookContentFetcher fetcher = new QiushuBookContentFetcher();
        // The id keeps its trailing slash, and the novel's id is the identical string.
        BBNovel novel = fetcher.getBook("19__1901/", null);
        assertEquals("19__1901/", novel.id);
        assertEquals("星河", novel.title);
        assertEquals("江远", novel.author);
        assertEquals("玄幻", novel.category);
        assertEquals("2018-05-06 07:08", novel.updateDate);
        assertEquals("群星之间的旅行。", novel.brief);
        assertEquals("http://127.0.0.1:8765/19/1901.jpg", novel.cover);

        BaseBook book = BaseBook.createBaseBook(novel);
        clearCache(book);
        List<Chapter> directory = fetcher.getDirectoryFromNetAndSaveSync(book);
        assertEquals(2, directory.size());
        // Ids are file names relative to the book's path.
        assertEquals("1.html", directory.get(0).id);
        assertEquals("第一章 启程", directory.get(0).name);
        fetcher.getChapterContentFromNetAndSaveSync(book, "1.html");
        // Cleaned text keeps the two-space paragraph indents and has no trailing newline.
        assertEquals("\u3000\u3000飞船离开了港口。\n\u3000\u3000星星越来越近。", cachedChapter(book, "1.html"));
    }
}
