/*
 * Fetches book details and chapter text for one HTML source: the book page is scraped with Jsoup,
 * but the chapter list is never downloaded and is built from a stored chapter count instead.
 * getBook reads the info page and saves the first catalog link, minus "1.html", as dirId.
 * getChapterContentFromNetAndSaveSync builds each chapter URL from that dirId, so it only works on
 * books that getBook has filled in. Its numeric chapter ids come from
 * getDirectoryFromNetAndSaveSync. Downloaded pages pass through the inherited parseChapter and
 * saveCache.
 */
package com.api.content.bxg;

import android.text.TextUtils;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class BXGBookContentFetcher extends BaseBookContentFetcher {
    /**
     * Reads the info page's date; getBook then writes the parsed date out again with the inherited
     * updateDateFormat.
     */
    private static final SimpleDateFormat webDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public BXGBookContentFetcher() {
        super(4);
    }

    @Override
    protected boolean preParseChapterContent(String param, Document doc) throws BookOffLineException {
        return true;
    }

    @Override
    public boolean needCacheDir() {
        // No directory cache is kept, because the chapter list is rebuilt from chapter_count
        // without any network call.
        return false;
    }

    @Override
    public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapterid) throws FileNotFoundException, UIException, ChapterContentSyncException, BookOffLineException {
        String _id = book.dirId;
        // Only a dirId shaped like "/book...-" is accepted; any other value returns without
        // fetching or saving and without an exception. Example: dirId "/book/12-" and chapter "5"
        // give base URL + "/book/12-5.html".
        if (TextUtils.isEmpty(_id) || !_id.startsWith("/book") || !_id.endsWith("-")) {
            return;
        }
        String url_tmp;
        String base_url = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        url_tmp = base_url + _id + chapterid + ".html";
        try {
            String html = NetWorkUtil.getNetString(url_tmp);
            String content = parseChapter(getBookId(book), chapterid, html);
            saveCache(book, chapterid, content);
            System.gc();

        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so this handler must stay above
            // the general one to give the server-error message rather than the I/O one.
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        } catch (IOException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
        }
    }

    @Override
    public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
        List<Chapter> list = new ArrayList<Chapter>();
        int dir_count = book.chapter_count;
        if (dir_count > 0) {
            // Ids run "1" to n and names are "第n章"; a count of 3 gives ids 1, 2, 3. A count of
            // zero or less gives an empty list.
            for (int i = 0; i < dir_count; i++) {
                Chapter chapter = new Chapter();
                chapter.setId(i + 1 + "");
                chapter.setName("第" + (i + 1) + "章");
                list.add(chapter);
            }
        }
        return list;
    }

    @Override
    public boolean checkBookMetaDataValided(BaseBook book) {
        // Both fields are required, because the directory is built from chapter_count and chapter
        // URLs are built from dirId.
        return book != null && book.chapter_count > 0 && !TextUtils.isEmpty(book.dirId);
    }

    @Override
    public BBNovel getBook(String id, String pinpaiId) throws UIException {
        String base_url = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        String bookId = getBookId(id);
        // The id must start with a slash so that base URL + id forms a path.
        if (!bookId.startsWith("/")) {
            bookId = "/" + bookId;
        }
        String url = base_url + bookId;
        try {
            Document document = Jsoup.parse(NetWorkUtil.getNetString(url));

            Elements divs_info_left = document.select("div[class=info-left]");
            Elements div_cover = divs_info_left.select("div[class=cover]");
            // The title comes from the cover image's alt text, and the cover URL is made absolute
            // by putting the base URL in front of the image src.
            String name = div_cover.select("img").attr("alt");
            String cover = base_url + div_cover.select("img").attr("src");


            Elements divs_info_right = document.select("div[class=info-right]");
            Elements div_desc = divs_info_right.select("div[class=desc]");
            Elements div_descInfo = div_desc.select("div[class=descInfo]");
            String desc = div_descInfo.text().trim();//介绍

            // The spans are read by position: 0 category, 1 size, 2 author, 3 time. If the first
            // two are missing, the outer catch turns the error into a UIException, while author
            // and time are optional.
            Elements spans_descTip = div_desc.select("div[class=descTip]").select("span");
            String category = spans_descTip.get(0).text().trim().replace("分类：", "");//分类
            String size_str = spans_descTip.get(1).text().trim().replace("大小：", "");//大小
            Random rand = new Random();
            // Fallback word count, from 10000 to 10999, kept when the size text cannot be read.
            // "1.5MB" gives 1.5×1000×1000/3 = 500000, and "300KB" gives 100000. A bare number is
            // halved.
            float wordCount = rand.nextInt(1000) + 10000;
            if (size_str.endsWith("MB")) {
                wordCount = Float.valueOf(size_str.replace("MB", "").replaceAll(" ", "")) * 1000.0F * 1000.0F / 3.0F;
            } else if (size_str.endsWith("KB")) {
                wordCount = Float.valueOf(size_str.replace("KB", "").replaceAll(" ", "")) * 1000.0F / 3.0F;
            } else {
                try {
                    wordCount = Float.valueOf(size_str.replace(" ", "")) / 2;
                } catch (Exception ex) {
                }
            }

            String author = null;
            try {
                author = spans_descTip.get(2).text().trim().replace("作者：", "");//作者
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stays as the current time when the time span is missing or cannot be parsed.
            Date update = new Date();
            try {
                String time = spans_descTip.get(3).text().trim().replace("时间：", "");
                update = webDateFormat.parse(time);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Elements lis = document.select("div[class=catalog]").select("ul[class=clearfix]").select("li");
            int chapterCount = lis.size();
            BBNovel iNovel = new BBNovel();
            iNovel.id = id;
            iNovel.setSrcType(BookSource.BOOK_SRC_bixiange);
            iNovel.author = author;
            iNovel.brief = desc;
            iNovel.category = category;
            iNovel.cover = cover;
            iNovel.title = name;
            iNovel.chapter_count = chapterCount;
            iNovel.words = (int) wordCount;
            iNovel.updateDate = updateDateFormat.format(update);
            // "/book/12-1.html" becomes dirId "/book/12-". When the catalog has no entries, the
            // method falls through and returns null.
            if (lis.size() > 0) {
                iNovel.dirId = lis.get(0).select("a").attr("href").replace("1.html", "");
                return iNovel;
            }


        } catch (Exception e) {
            // Any failure, from the network or from the page layout, is reported as one book-info
            // error.
            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));

        }
        return null;
    }
}
