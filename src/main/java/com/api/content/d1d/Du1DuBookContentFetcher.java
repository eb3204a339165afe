/*
 * Fetches details, the chapter list and chapter text for another HTML source. getBook reads meta
 * tags and a row of info items from the book page. getDirectoryFromNetAndSaveSync reads "mulu.htm"
 * under the book path and stores the result with cacheDir. The chapter ids it produces are link
 * hrefs, which getChapterContentFromNetAndSaveSync appends to the base URL before passing the page
 * to the inherited parseChapter and saveCache. Book ids have one leading and one trailing slash
 * removed before they are rebuilt into URLs.
 */
package com.api.content.d1d;

import com.api.bb.BBNovel;
import com.api.content.BookSource;
import com.api.content.BaseBookContentFetcher;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.brimeto.base.rank.BaseBook;
import com.braletor.read.R;
import com.braletor.ui.XApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Du1DuBookContentFetcher extends BaseBookContentFetcher {
    public Du1DuBookContentFetcher() {
        super(3);
    }

    @Override
    protected boolean preParseChapterContent(String param, Document doc) throws BookOffLineException {
        return true;
    }

    @Override
    public boolean needCacheDir() {
        return true;
    }

    @Override
    public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapterid) throws FileNotFoundException, UIException, ChapterContentSyncException, BookOffLineException {
        String url_tmp;
        String base_url = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        // A slash is added when one is missing, so "12/345.html" becomes base URL +
        // "/12/345.html".
        url_tmp = base_url + (chapterid.startsWith("/") ? chapterid : "/" + chapterid);
        try {
            String html = NetWorkUtil.getNetString(url_tmp);
            String content = parseChapter(getBookId(book), chapterid, html);
            saveCache(book, chapterid, content);
            System.gc();

        } catch (UnknownHostException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        } catch (IOException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
        }
    }

    @Override
    public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
        List<Chapter> list = new ArrayList<Chapter>();
        String _id = getBookId(book);
        // "/abc/" is cut down to "abc", which gives base URL + "/abc/mulu.htm".
        if (_id.startsWith("/")) {
            _id = _id.replaceFirst("/", "");
        }
        if (_id.endsWith("/")) {
            _id = _id.substring(0, _id.length() - 1);
        }
        String muluUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl + "/" + _id + "/mulu.htm";
        try {
            Document doc = Jsoup.parse(NetWorkUtil.getNetString(muluUrl));
            Elements el_dir = doc.select("ul[id=chapters-list]").select("li");
            for (Element li : el_dir) {
                Chapter chapter = new Chapter();
                // Volume headings, whose class is spelled "volumn" on the page, stay in the list
                // in page order with the fixed id "volume" and the heading text as their name.
                if (li.hasAttr("class") && li.attr("class").equals("volumn")) {
                    chapter.id = "volume";
                    chapter.name = li.text().trim();
                } else {
                    if (li.select("a") != null) {
                        // For a chapter, the link href becomes its id, which is later passed to
                        // getChapterContentFromNetAndSaveSync.
                        chapter.id = li.select("a").attr("href");
                        chapter.name = li.text().trim();
                    }
                }
                list.add(chapter);
            }
            cacheDir(book, list);
            return list;
        } catch (UIException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
        }
    }

    @Override
    public BBNovel getBook(String id, String parserId) throws UIException {
        String bookId = getBookId(id);
        if (bookId.startsWith("/")) {
            bookId = bookId.replaceFirst("/", "");
        }
        if (bookId.endsWith("/")) {
            bookId = bookId.substring(0, bookId.length() - 1);
        }
        String base_url = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        String url = base_url + "/" + bookId + "/";
        try {
            Document document = Jsoup.parse(NetWorkUtil.getNetString(url));
            String brief = document.select("meta[property=og:description]").attr("content");
            String cover = document.select("meta[property=og:image]").attr("content");
            String name = document.select("meta[property=og:novel:book_name]").attr("content");
            String author = document.select("meta[property=og:novel:author]").attr("content");
            String category = document.select("meta[property=og:novel:category]").attr("content");
            String latest_chapter = document.select("meta[property=og:novel:latest_chapter_name]").attr("content");
            String latest_chapter_url = document.select("meta[property=og:novel:latest_chapter_url]").attr("content");
            // replaceAll treats base_url as a regular expression; it removes the base URL so that
            // an absolute link becomes a path.
            latest_chapter_url = latest_chapter_url.replaceAll(base_url, "");
            BBNovel novel = new BBNovel();
            novel.id = id;
            novel.setSrcType(BookSource.BOOK_SRC_du1du);
            novel.author = author;
            novel.brief = brief;
            novel.title = name;
            novel.cover = cover;
            novel.category = category;
            novel.latestChapterId = latest_chapter_url;
            novel.setSrcType(BookSource.BOOK_SRC_du1du);
            novel.latestChapterName = latest_chapter;
            // This default text is kept when the update item is missing or cannot be parsed.
            String updatetime = "2014-10-10 00:00";
            String updated = null;
            try {
                // The info items are read by position: index 2 is the update time and index 1 is
                // the writing progress.
                Elements lis = document.select("div[class=col-xs-8]").select("li[class=col-xs-4 list-group-item no-border]");
                updated = lis.get(2).text().replaceAll("更新时间：", "");

            } catch (Exception e) {
                e.printStackTrace();
            }
            Date date = new Date();

            try {
                // If updated is still null, parse throws. The catch then keeps the default text,
                // while date stays at the current time, so lastUpdateTime is now.
                date = updateDateFormat.parse(updated);
                if (date != null) {
                    updatetime = updateDateFormat.format(date);
                }
            } catch (Exception e) {
                updatetime = "2014-10-10 00:00";
                e.printStackTrace();
            }


            novel.updateDate = updatetime;
            novel.lastUpdateTime = date.getTime();
            novel.cover = cover;


            String progress = "";
            try {
                Elements lis = document.select("div[class=col-xs-8]").select("li[class=col-xs-4 list-group-item no-border]");
                progress = lis.get(1).text().replaceAll("写作进度：", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The book counts as finished if the progress text has either completion word; a
            // missing item leaves "" and gives false.
            if (progress.contains("完本") || progress.contains("完结")) {
                novel.isFinished = true;
            } else {
                novel.isFinished = false;

            }
            try {
                novel.id = id;
                Random rand = new Random(System.currentTimeMillis());
                // The word count is chapter_count times a random 3000 to 4999 per chapter, and a
                // new seed is taken from the clock on each call.
                novel.words = novel.chapter_count * (rand.nextInt(2000) + 3000);
            } catch (Exception e) {

            }

            return novel;
        } catch (Exception e1) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));

        }
    }


    @Override
    public boolean checkBookMetaDataValided(BaseBook book) {
        // Every book is accepted.
        return true;
    }
}
