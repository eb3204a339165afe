/*
 * Runs the content collection against the sites served on this machine. It picks the fetcher by
 * the id's source prefix and fetches book meta, directory and a chapter, then checks where cache
 * files lie, what index.dir holds, and that BookParser reads a written chapter back in both
 * directions. Stopping the server shows that the directory comes from the cache.
 */
package com.api.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.api.bb.BBNovel;
import com.api.content.d1d.Du1DuBookContentFetcher;
import com.braletor.PathUtil;
import com.braletor.SiteTestBase;
import com.braletor.base.parser.BookParser;
import com.brimeto.base.rank.BaseBook;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Books read through the collection from the sites on this machine, where their chapters and
 * directory are cached, the directory cache's format: one JSON Chapter a line in index.dir, and the
 * chapter cache's: each UTF-16 code unit low byte first, as the reader reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class BookContentFetcherCollectionTest extends SiteTestBase {

    /** Source 3 (Du1DuBookContentFetcher): book page meta, mulu.htm directory, chapter pages. */
    @Test
    public void opensASource3BookThroughTheCollection() throws Exception {
        BaseBook book = book("3__1002");
        // Clearing first makes the directory and chapter come from the site, not from an earlier
        // run.
        clearCache(book);
        BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(book);
        // The 3__ prefix selects the Du1Du fetcher.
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
        // The volume row plus three chapter rows.
        assertEquals(4, directory.size());
        assertTrue(directory.get(0).isVolume());
        assertEquals("上卷", directory.get(0).name);
        assertEquals("/1002/2.html", directory.get(2).id);
        assertEquals("第二夜", directory.get(2).name);

        String chapterId = directory.get(2).id;
        // Not cached before the fetch, cached after it.
        assertFalse(BookContentFetcherCollection.hasCached(book, chapterId));
        BookContentFetcherCollection.getChapterContentFromNetSync(book, chapterId);
        assertTrue(BookContentFetcherCollection.hasCached(book, chapterId));
        // Each paragraph starts with two ideographic spaces, and paragraphs are joined by
        // newlines.
        assertEquals("\u3000\u3000下起了雨。\n\u3000\u3000他躲进了庙里。", cachedChapter(book, chapterId));
    }

    @Test
    public void chapterFilesLieInTheirBookFolderUnderTheCacheRoot() throws Exception {
        // A book id that is itself a site path.
        BaseBook book = book("3__/12/345/");
        String root = BookContentFetcherCollection.getCacheRootPath(book);
        assertTrue(PathUtil.CACHE_PATH.startsWith(PathUtil.getRootPath() + File.separator));
        // Each source gets a folder named __ plus its number under the cache path.
        assertEquals(PathUtil.CACHE_PATH + "/__3", new File(root).getParent());
        // A different source puts the same id in a different folder.
        assertNotEquals(root, BookContentFetcherCollection.getCacheRootPath(book("4__/12/345/")));

        // a chapter id that is a site path stays one file in the book's folder, and ".." can't leave it
        String chapter = BookContentFetcherCollection.getChapterLocalCachePath(book, "/12/345/1.html");
        assertEquals(root, new File(chapter).getParent());
        assertEquals(root, new File(BookContentFetcherCollection.getChapterLocalCachePath(book, "..")).getParent());

        assertFalse(BookContentFetcherCollection.hasCached(book, "/12/345/1.html"));
        // convertCacheFileFormat writes the chapter file, which is all hasCached needs. The file
        // is deleted afterwards so other tests start without it.
        BookContentFetcherCollection.convertCacheFileFormat("第一章", chapter);
        assertTrue(BookContentFetcherCollection.hasCached(book, "/12/345/1.html"));
        new File(chapter).delete();
    }

    @Test
    public void directoryIsCachedOneChapterJsonALineAndReadBackWithoutTheSite() throws Exception {
        BaseBook dirBook = book("3__1001");
        clearCache(dirBook);
        BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(dirBook);
        List<Chapter> fromSite = fetcher.getDirectoryFromPrimaryCacheSync(dirBook);
        // With the server stopped, the second read can only come from index.dir.
        server.stop();

        File index = new File(BookContentFetcherCollection.getCacheRootPath(dirBook), "index.dir");
        List<String> lines = Files.readAllLines(index.toPath(), StandardCharsets.UTF_8);
        // Three lines: the volume row, then one line per chapter, so lines.get(1) is the first
        // chapter.
        assertEquals(3, lines.size());
        assertTrue(fromSite.get(0).isVolume());
        JSONObject first = new JSONObject(lines.get(1));
        assertEquals("/1001/1.html", first.getString("id"));
        assertEquals("第一章 种树", first.getString("name"));

        // what follows an empty line is not part of the directory
        try (FileWriter out = new FileWriter(index, true)) {
            out.write("\n{\"id\":\"/1001/9.html\",\"name\":\"x\"}\n");
        }
        List<Chapter> cached = fetcher.getDirectoryFromPrimaryCacheSync(dirBook);
        // The same size shows that reading stopped at the appended empty line.
        assertEquals(fromSite.size(), cached.size());
        for (int i = 0; i < cached.size(); i++) {
            // Ids and names must match row for row, and the volume row keeps its flag.
            assertEquals(fromSite.get(i).getId(), cached.get(i).getId());
            assertEquals(fromSite.get(i).getName(), cached.get(i).getName());
        }
        assertTrue(cached.get(0).isVolume());
    }

    @Test
    public void chapterCacheHoldsEveryCodeUnitLowByteFirstAndTheReaderGetsItBackWhole() throws Exception {
        // CJK, ASCII, characters outside the BMP (two code units each), code units with 0xFF and 0x0D bytes
        String text = "　　第一章 Ab1\n　　𠀀😀é\u00ff\u0aff\u0d0a\u0dff末";
        File file = write(text);
        // The file holds the UTF-16LE bytes with no byte order mark.
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_16LE), Files.readAllBytes(file.toPath()));
        BookParser parser = new BookParser(file.getPath());
        // totalSize counts bytes, two per code unit, so each character outside the BMP counts four
        // bytes.
        assertEquals(text.length() * 2, parser.totalSize);
        assertEquals(text, forward(parser));
        assertEquals(text, backward(parser));
        parser.close();

        // a chapter longer than the reader's 50 KB part reads across the parts, both ways
        StringBuilder longText = new StringBuilder();
        // 30000 code units are 60000 bytes, more than one 50 KB part, so reading crosses a part
        // boundary.
        while (longText.length() < 30000) {
            longText.append("　　天地玄黄，宇宙洪荒。日月盈昃，辰宿列张。\n");
        }
        // Trimmed to exactly 30000 code units.
        longText.setLength(30000);
        parser = new BookParser(write(longText.toString()).getPath());
        assertEquals(longText.toString(), forward(parser));
        assertEquals(longText.toString(), backward(parser));
        parser.close();

        // the reader shows a carriage return and a byte order mark as spaces
        parser = new BookParser(write("甲\r乙\ufeff丙").getPath());
        assertEquals("甲 乙 丙", forward(parser));
        parser.close();
    }

    private static File write(String text) throws Exception {
        // Every call rewrites the same file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "__3/1001/chapter");
        BookContentFetcherCollection.convertCacheFileFormat(text, file.getPath());
        return file;
    }

    private static String forward(BookParser parser) throws Exception {
        StringBuilder read = new StringBuilder();
        // Reads from byte 0 until readNextChar throws EOFException at the end.
        parser.setPosition(0);
        try {
            while (true) {
                read.append(parser.readNextChar());
            }
        } catch (EOFException end) {
            return read.toString();
        }
    }

    private static String backward(BookParser parser) throws Exception {
        StringBuilder read = new StringBuilder();
        // totalSize - 2 is the offset of the last code unit. Each char read going back is put in
        // front, so the result comes out in file order.
        parser.setPosition(parser.totalSize - 2);
        try {
            while (true) {
                read.insert(0, parser.readBackChar());
            }
        } catch (EOFException start) {
            return read.toString();
        }
    }
}
