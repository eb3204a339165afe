package com.braletor;

import com.api.content.BookContentFetcherCollection;
import com.braletor.localserver.LocalServer;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.FileHelper;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Tests that read novel sites: the app's server and the sites run on this machine's loopback
 * (LocalServer, with the shipped parser rules and the pages under src/test/resources/sites).
 */
public abstract class SiteTestBase extends AppTestBase {

    protected static final String PARSERS = "src/main/assets/parsers.json";
    protected static final String PAGES = "src/test/resources/sites";

    protected LocalServer server;

    @Before
    public void startSites() throws Exception {
        server = startServer(PARSERS);
    }

    /**
     * Starts LocalServer on the port the parser rules name, waiting while another test run on
     * this machine holds that port.
     */
    protected static LocalServer startServer(String parserFile) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                return LocalServer.start(8765, parserFile, PAGES);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @After
    public void stopSites() {
        server.stop();
    }

    /** A book known by its id only, as a shelf entry of a source without dirId or chapter count. */
    protected static BaseBook book(String id) {
        BaseBook book = new BaseBook();
        book.setBookId(id);
        return book;
    }

    /** The chapter cache lives in one folder for the whole run, so a test starts its book from an empty cache. */
    protected static void clearCache(BaseBook book) {
        FileHelper.deleteFileDirectory(new File(BookContentFetcherCollection.getCacheRootPath(book)));
    }

    /** A cached chapter read back: the cache holds its text as two-byte little-endian chars. */
    protected static String cachedChapter(BaseBook book, String chapterId) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(BookContentFetcherCollection.getChapterLocalCachePath(book, chapterId)).toPath());
        return new String(bytes, StandardCharsets.UTF_16LE);
    }
}
