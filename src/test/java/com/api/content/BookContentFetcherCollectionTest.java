package com.api.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.braletor.AppTestBase;
import com.braletor.PathUtil;
import com.braletor.localserver.LocalServer;
import com.brimeto.base.rank.BaseBook;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Where a book's chapters and directory are cached, and the directory cache's format: one JSON
 * Chapter a line in the book folder's index.dir.
 */
@RunWith(RobolectricTestRunner.class)
public class BookContentFetcherCollectionTest extends AppTestBase {

    private final BaseBook dirBook = book("3__1001");
    private LocalServer server;

    @After
    public void stopServerAndDropTheCachedDirectory() {
        if (server != null) {
            server.stop();
        }
        BookContentFetcherCollection.getContentFetcher(dirBook).clearCacheDir(dirBook);
    }

    private static BaseBook book(String id) {
        BaseBook book = new BaseBook();
        book.setBookId(id);
        return book;
    }

    @Test
    public void chapterFilesLieInTheirBookFolderUnderTheCacheRoot() throws Exception {
        BaseBook book = book("3__/12/345/");
        String root = BookContentFetcherCollection.getCacheRootPath(book);
        assertTrue(PathUtil.CACHE_PATH.startsWith(PathUtil.getRootPath() + File.separator));
        assertEquals(PathUtil.CACHE_PATH + "/__3", new File(root).getParent());
        assertNotEquals(root, BookContentFetcherCollection.getCacheRootPath(book("4__/12/345/")));

        // a chapter id that is a site path stays one file in the book's folder, and ".." can't leave it
        String chapter = BookContentFetcherCollection.getChapterLocalCachePath(book, "/12/345/1.html");
        assertEquals(root, new File(chapter).getParent());
        assertEquals(root, new File(BookContentFetcherCollection.getChapterLocalCachePath(book, "..")).getParent());

        assertFalse(BookContentFetcherCollection.hasCached(book, "/12/345/1.html"));
        BookContentFetcherCollection.convertCacheFileFormat("第一章", chapter);
        assertTrue(BookContentFetcherCollection.hasCached(book, "/12/345/1.html"));
        new File(chapter).delete();
    }

    @Test
    public void directoryIsCachedOneChapterJsonALineAndReadBackWithoutTheSite() throws Exception {
        BaseBookContentFetcher fetcher = BookContentFetcherCollection.getContentFetcher(dirBook);
        fetcher.clearCacheDir(dirBook);
        server = LocalServer.start(8765, "src/main/assets/parsers.json", "src/test/resources/sites");
        List<Chapter> fromSite = fetcher.getDirectoryFromPrimaryCacheSync(dirBook);
        server.stop();
        server = null;

        File index = new File(BookContentFetcherCollection.getCacheRootPath(dirBook), "index.dir");
        List<String> lines = Files.readAllLines(index.toPath(), StandardCharsets.UTF_8);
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
        assertEquals(fromSite.size(), cached.size());
        for (int i = 0; i < cached.size(); i++) {
            assertEquals(fromSite.get(i).getId(), cached.get(i).getId());
            assertEquals(fromSite.get(i).getName(), cached.get(i).getName());
        }
        assertTrue(cached.get(0).isVolume());
    }
}
