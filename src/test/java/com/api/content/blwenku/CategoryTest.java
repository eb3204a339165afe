/*
 * Checks how source 18 turns a breadcrumb category name into a number. A local server is started
 * on each test from the app's parser rules and the site fixtures, and stopped after it. Each
 * fetcher is found through the collection by book id, so the lookup by id prefix is exercised too.
 */
package com.api.content.blwenku;

import static org.junit.Assert.assertEquals;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.braletor.AppTestBase;
import com.braletor.localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Category ids of source 18 as its fetcher reads them from a book page's breadcrumb: an id is
 * the name's position in the source's category list.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest extends AppTestBase {

    /**
     * Stays null if startServer fails, which is why stopServer checks it first.
     */
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        // Port 8765 is the host that the site tests' expected cover URLs use. Parser rules come
        // from the app's own parsers.json and pages from the test resources.
        server = LocalServer.start(8765, "src/main/assets/parsers.json", "src/test/resources/sites");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aBreadcrumbCategoryGivesItsPositionAndAnUnknownOneNone() throws Exception {
        BBNovel book = BookContentFetcherCollection.getContentFetcher("18__/2001.html").getBook("18__/2001.html", null);
        assertEquals("夜雨", book.title);
        // Position 2 must map back to the same name through getCategoryNameByCategoryId, so both
        // directions use one list order.
        assertEquals(2, book.categoryId);
        assertEquals("穿越重生", BookContentFetcherCollection.getCategoryNameByCategoryId(18, book.categoryId));

        // A name missing from the list gives -1 rather than 0, which keeps 0 free for the first
        // real category.
        assertEquals(-1, BookContentFetcherCollection.getContentFetcher("18__/2002.html").getBook("18__/2002.html", null).categoryId);
    }
}
