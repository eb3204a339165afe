package com.api.content.jj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.api.exception.BookOffLineException;
import com.braletor.AppTestBase;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a JJ (type 9) page tells that its book was taken offline.
 */
@RunWith(RobolectricTestRunner.class)
public class JJBookContentFetcherTest extends AppTestBase {

    @Test
    public void offlineNoticesThrowWithTheAppsBookIdAndChaptersPass() throws Exception {
        JJBookContentFetcher fetcher = new JJBookContentFetcher();
        for (String notice : new String[]{"此信息不存在", "如您的浏览器未自动跳转，请点击返回"}) {
            try {
                fetcher.preParseChapterContent("77", Jsoup.parse("<div class=\"container\"><p>" + notice + "</p></div>"));
                fail(notice);
            } catch (BookOffLineException offline) {
                assertEquals("9__77", offline.getBookId());
            }
        }
        assertTrue(fetcher.preParseChapterContent("77", Jsoup.parse("<div class=\"container\">第一章 清晨</div>")));
        assertTrue(fetcher.preParseChapterContent("77", Jsoup.parse("<div id=\"content\">此信息不存在</div>")));
    }
}
