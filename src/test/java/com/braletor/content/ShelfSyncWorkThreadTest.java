package com.braletor.content;

import static org.junit.Assert.assertEquals;

import com.api.content.BookContentFetcherCollection;
import com.braletor.SiteTestBase;
import com.braletor.app.util.AppSettings;
import com.braletor.ui.XApp;
import com.brimeto.base.rank.BaseBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShelfSyncWorkThreadTest extends SiteTestBase {

    /** The server's rules: those shipped, but source 3 reads its chapter text from div#booktext. */
    private static final String SERVER_PARSERS = "src/test/resources/parsers-refresh.json";

    /** The server answers with its own rules; the user has never fetched rules (its sync time is that of a fresh install). */
    @Before
    @Override
    public void startSites() throws Exception {
        server = startServer(SERVER_PARSERS);
        AppSettings.getInstance().saveParserModelSyncTime(-1);
    }

    /** The shelf sync thread fetches /getParser, and the fetchers and the next start use those rules. */
    @Test
    public void parserRefreshReplacesTheDefaultRules() throws Exception {
        assertEquals("div[id=content]", XApp.getInstance().getParserModel().getParserByType(3).divkey);

        // The thread that the app's start runs first checks five minutes in.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        idleUntil(() -> "div[id=booktext]".equals(XApp.getInstance().getParserModel().getParserByType(3).divkey), 10000);
        // the sync thread stores the rules just after it hands them to the app
        idleUntil(() -> "div[id=booktext]".equals(AppSettings.getInstance().getParserModel().getParserByType(3).divkey), 5000);

        BaseBook book = book("3__1003");
        clearCache(book);
        BookContentFetcherCollection.getChapterContentFromNetSync(book, "/1003/1.html");
        assertEquals("\u3000\u3000站点换了版面。", cachedChapter(book, "/1003/1.html"));
    }
}
