/*
 * Fetches book info, chapter directories and chapter text for source 16 by downloading HTML pages
 * under the parser's baseUrl and scraping them with Jsoup. The info page and the directory share
 * the path baseUrl/dirId/bookId/, and a chapter lives at baseUrl/dirId/bookId/chapterId.html.
 * Chapter ids taken from directory hrefs therefore plug straight back into chapter URLs. Chapter
 * text is cleaned in parseChapter and stored with saveCache, while the directory list is stored
 * with cacheDir. The parser configuration is looked up from the inherited type inside each network
 * method rather than kept in a field.
 */
package com.api.content.blnovel;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BookModelParser;
import com.api.content.BookSource;
import com.api.content.BaseBookContentFetcher;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.brimeto.base.rank.BaseBook;
import com.braletor.api.util.ContentUtils;
import com.braletor.read.R;
import com.braletor.ui.XApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BLNovelBookContentFetcher extends BaseBookContentFetcher {

    /**
     * Pattern for the fallback update date in getBook, which is the current time when the page
     * gives no date.
     */
    static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public BLNovelBookContentFetcher() {
        // 16 is the same source number that getBook uses as the "16__" prefix of novel ids.
        super(16);
    }

    @Override
    public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapterId) throws FileNotFoundException, UIException, BookOffLineException, ChapterContentSyncException {
        BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
        String dirId = book.dirId;
        // For example, with dirId 5, book id 1234 and chapter 67, the URL is
        // baseUrl/5/1234/67.html.
        String url = parser.baseUrl + "/" + book.dirId + "/" + getBookId(book) + "/" + chapterId + ".html";

        // UnknownHostException is a subclass of IOException, so its catch must come first to
        // report a server error rather than a generic I/O error.
        try {
            String html = NetWorkUtil.getNetString(url);
            // Text is cached only after parseChapter succeeds. Its UIException and
            // ChapterContentSyncException pass through uncaught.
            saveCache(book, chapterId, parseChapter(getBookId(book), chapterId, html));

            // Asks for a collection once the downloaded page string is no longer referenced.
            System.gc();
        }catch (UnknownHostException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        }catch (IOException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
        }
    }

    @Override
    protected boolean preParseChapterContent(String chapterId, Document doc) throws BookOffLineException  {
        // Always accepts, so the check in parseChapter never raises ChapterContentSyncException
        // for this source.
        return true;
    }

    @Override
    protected String parseChapter(String bookId, String chapterId, String html) throws UIException, BookOffLineException, ChapterContentSyncException {
        // A null or empty body is rejected before Jsoup parses it.
        if(TextUtils.isEmpty(html))
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));

        Document doc = Jsoup.parse(html);
        if (doc == null)
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));

        if (!preParseChapterContent(bookId,doc))
            throw new ChapterContentSyncException(XApp.getInstance().getResources()
                    .getString(R.string.ft_hint_get_chapter_content_err));

        BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
        final List<String> filterList = parser.replaceKey;
        // html() joins the inner HTML of every element matching divkey. If nothing matches, the
        // result is an empty string, which the emptiness check below turns into an error.
        String childrenView = doc.select(parser.divkey).html();

        // Configured filter strings are removed literally, not as patterns.
        for(String key : filterList) {
            childrenView = childrenView.replace(key,"");
        }

        // Fixed boilerplate lines of the source pages are stripped literally.
        childrenView = childrenView.replace("更多原创耽美小说尽在耽美中文网", "");
        childrenView = childrenView.replace("<u>如果您喜欢本作品，请记得点下方的“投它一票”，以及多发表评论，这是对作者最好的鼓励!</u>", "");
        childrenView = childrenView.replace("<a href=\"http://www.blnovel.com\">http://www.blnovel.com</a>。", "");
        // replaceAll takes regex patterns, but none of these contain metacharacters, so they act
        // literally. "<br />" is dropped while "<br>" and "</p>" become newlines, so
        // "<p>a</p><p>b</p>" ends as "a\nb\n".
        childrenView = childrenView.replaceAll("&nbsp;&nbsp;&nbsp;&nbsp;", "");
        childrenView = childrenView.replaceAll("<p>", "");
        childrenView = childrenView.replaceAll("<br />", "");
        childrenView = childrenView.replaceAll("<br>","\n");
        childrenView = childrenView.replaceAll("</p>","\n");

        // Text that is empty after cleanup is reported as a content error; otherwise ContentUtils
        // reformats the paragraphs.
        if(!TextUtils.isEmpty(childrenView)) {
            childrenView = ContentUtils.formatParagraph(childrenView);
        }else
            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));

        return childrenView;
    }

    @Override
    public BBNovel getBook(String bookId, String dirId) throws UIException {
        bookId = getBookId(bookId);

        BBNovel novel = null;
        try {
            BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
            String html = NetWorkUtil.getNetString(parser.baseUrl + "/"+dirId+"/"+ bookId + "/" );
            Document doc = Jsoup.parse(html);

            // The title comes from the h1 inside div.mulus. The variable brief actually holds the
            // cover image src, which is turned into novel.cover further down.
            String title = doc.select("div[class=mulus]").select("h1").text().trim();
            String brief = doc.select("div[class=mulus]").select("div[class=ycimg]").select("img").attr("src").trim();

            // The fallback text survives only if the lookup throws. When no art_intro div exists,
            // Jsoup's text() returns an empty string instead.
            String intro = "作者忙着搞基，连个简介都没写";
            try{
                intro = doc.select("div[class=art_intro]").text().trim();
                intro = intro.replace("作品简介：","");
            }catch (Exception e) {
                e.printStackTrace();
            }

            String author = "搞基达人";
            try{
                // The author is the first span of the first art_info div. A missing div or span
                // throws IndexOutOfBoundsException, which keeps the fallback name.
                author = doc.select("div[class=art_info]").get(0).select("span").get(0).text().trim();
            }catch (Exception ignored) {}

            // When the word count is missing or not a number, a random value from 50000 to 149999
            // is used instead.
            Random random = new Random(System.currentTimeMillis());
            int _words = 50000 + random.nextInt(100000);
            try {
                _words = Integer.parseInt(doc.select("div[class=art_info]").get(0).select("span").get(1).text().trim());
            }catch (Exception ignored) {}

            boolean finished = false;
            try {
                // The book counts as finished only when the first span of the second art_info div
                // contains the finished marker text.
                finished = doc.select("div[class=art_info]").get(1).select("span").get(0).text().trim().contains("完结");
            }catch (Exception ignored) {}

            String updateDate = dateFormat.format(new Date(System.currentTimeMillis()));
            try{
                // The page gives only a date, so a fixed " 12:00" is appended to match the
                // fallback's "yyyy-MM-dd HH:mm" shape.
                updateDate  = doc.select("div[class=art_info]").get(1).select("span").get(1).text().trim() + " 12:00" ;
            }catch (Exception ignored) {}

            intro = formatBrief(intro);
            novel = new BBNovel();
            //save book data
            novel.id = "16__" + bookId;
            novel.brief = intro;
            novel.isFinished = finished;
            novel.updateDate = updateDate;
            novel.onLine = true;
            novel.setSrcType(BookSource.BOOK_SRC_BLNovel);
            novel.words = _words;
            novel.title = title;
            novel.author = author;

            // Normalises the cover src to a path relative to baseUrl. Both "baseUrl/img/a.jpg" and
            // "/img/a.jpg" become "img/a.jpg", so the cover is stored as baseUrl/img/a.jpg.
            String cover = brief.replace(parser.baseUrl + "/", "");
            if (cover.startsWith("/")) {
                cover = cover.substring(1, cover.length());
            }
            novel.dirId = dirId;
            novel.cover = parser.baseUrl + "/" + cover;

        }catch (Exception e) {
            // Any failure is only logged. If it happens before the BBNovel is created, the method
            // returns null.
            e.printStackTrace();
        }

        return novel;
    }

    @Override
    public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException  {
        List<Chapter> ret = new ArrayList<>();

        try {

            String bid = book.dirId;
            String hostId = getBookId(book);
            BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);

            // Joins dirId with exactly one slash on each side, so both "5" and "/5/" give
            // baseUrl/5/bookId/.
            StringBuilder url = new StringBuilder().append(parser.baseUrl)
                    .append(bid.startsWith("/") ? bid : "/"+bid)
                    .append(bid.endsWith("/") ? "" : "/")
                    .append(getBookId(book)).append("/");

            String html = NetWorkUtil.getNetString(url.toString());
            Document doc = Jsoup.parse(html);

            // Each td.ccss cell with a link becomes a chapter. The id is the href without ".html"
            // (for example "67.html" becomes "67"), which is the form the chapter URL builder
            // expects. Cells without links are skipped.
            Elements chapter = doc.select("td[class=ccss]");
            for(Element e : chapter) {
                Elements elements = e.select("a");
                if(elements!= null && elements.size() > 0) {
                    Chapter _c = new Chapter();
                    String href = e.select("a").attr("href");
                    String title =  e.text();

                    _c.id = href.replace(".html","");
                    _c.name = title.trim();
                    ret.add(_c);
                }
            }

            // The directory is cached only after the whole page has been parsed.
            cacheDir(book,ret);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields null rather than an empty list, and DirectoryNotFoundException is
            // never raised here.
            ret = null;
        }

        return ret;
    }

    @Override
    public boolean checkBookMetaDataValided(BaseBook book) {
        return true;
    }

    @Override
    public boolean needCacheDir() {
        return true;
    }


}
