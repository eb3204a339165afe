/*
 * Handles a third source whose book page itself lists the chapters. getBook fetches that page, and
 * parseBook reads the details from fixed div classes, counts the chapter divs and also caches the
 * directory from the same document. getDirectoryFromNetAndSaveSync fetches the page again and
 * caches what paserDirectory returns. parseChapter is overridden here: it strips a styled banner
 * div and turns paragraph and break tags into newlines before formatting.
 */
package com.api.content.d1dla;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Du1DuLaBookContentFetcher extends BaseBookContentFetcher {

    public Du1DuLaBookContentFetcher() {
        super(21);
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
    public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapterid) throws FileNotFoundException, UIException, ChapterContentSyncException {
        String url_tmp;
        String base_url = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        // A leading slash is added when one is missing, in the same way as the other chapter
        // fetchers.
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
        String bookId = getBookId(book);

        if (bookId.startsWith("/")) {
            bookId = bookId.replaceFirst("/", "");
        }
        if (bookId.endsWith("/")) {
            bookId = bookId.substring(0, bookId.length() - 1);
        }
        String base_url = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        // The directory page URL is base URL + "/" + id + "/".
        String url = base_url + "/" + bookId + "/";
        try {
            Document document = Jsoup.parse(NetWorkUtil.getNetString(url));
            List<Chapter> list1 = paserDirectory(book, document);
            // An empty list throws DirectoryNotFoundException, but the catch below takes it along
            // with network errors, so every failure ends with a null return rather than an
            // exception.
            if (list1 != null && !list1.isEmpty()) {
                list.addAll(list1);
                cacheDir(book, list);
                return list;
            } else {
                throw new DirectoryNotFoundException("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects each chapter div's link href and text in page order; if an error happens part way,
     * the chapters read so far are returned.
     */
    private List<Chapter> paserDirectory(BaseBook book, Document document) throws UIException {
        List<Chapter> list = new ArrayList<Chapter>();
        getBookId(book);
        try {
            Elements chapters2 = document.select("div[class=chapters]").select("div[class=chapter]");
            for (Element element : chapters2) {
                if (element.select("a") != null) {
                    Chapter chapter = new Chapter();
                    chapter.id = element.select("a").attr("href");
                    chapter.name = element.text().trim();
                    list.add(chapter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private BBNovel parseBook(String id, Document document) throws UIException {
        String base_url = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        BBNovel novel;
        try {
            Elements elements = document.select("div[class=desc]");
            // The description is read as HTML so that its label can be removed and both forms of
            // <br> turned into CRLF before formatBrief.
            String desc = elements.html();
            desc = desc.replace("简介：", "");
            if (desc.contains("<br>")) {
                desc = desc.replace("<br>", "\r\n");
            }
            if (desc.contains("<br/>")) {
                desc = desc.replace("<br/>", "\r\n");
            }
            String img = document.select("meta[property=og:image]").attr("content");
            Elements title_author = document.select("div[class=text t_c]").select("a");
            // The title is the first link in the title div; if there is none, get(0) throws and
            // the book-info error follows.
            String title = title_author.get(0).text();

            String author = document.select("div[class=f_l t_c w2]").select("a").text();

            String category = document.select("div[class=f_l t_r w3]").select("font").text();

            String latest = document.select("div[class=f_l t_l w4]").select("a").attr("title"); //最新章

            String latestId = document.select("div[class=f_l t_l w4]").select("a").attr("href");
            // The base URL is removed, so an absolute latest-chapter link becomes a path; base_url
            // acts as a regex pattern here.
            latestId = latestId.replaceAll(base_url, "");

            novel = new BBNovel();
            desc = formatBrief(desc);
            novel.brief = desc;
            novel.author = author;
            novel.title = title;
            novel.cover = img;
            novel.id = id;
            novel.category = category;
            novel.latestChapterId = latestId;
            novel.latestChapterName = latest;
            novel.setSrcType(BookSource.BOOK_SRC_du1dula);
            try {
                String word = document.select("div[class=f_l t_l w4]").text();
                word = word.substring(word.lastIndexOf("（") + 1);
                word = word.substring(0, word.lastIndexOf("）"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            novel.isFinished = false;
            // The update date and the unfinished flag are fixed values, whatever the page shows.
            String updatetime = "2018-1-1 00:00";
            novel.updateDate = updatetime;

            novel.cover = img;
        } catch (Exception e1) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));

        }
        // Failures in this block are swallowed, so the details are still returned. Example: 100
        // chapter divs with a draw of 500 give 100×3500 = 350000 words.
        try {
            novel.id = id;
            Random rand = new Random(System.currentTimeMillis());
            Elements chapters2 = document.select("div[class=chapters]").select("div[class=chapter]");
            novel.chapter_count = chapters2.size();
            novel.words = novel.chapter_count * (rand.nextInt(2000) + 3000);
            // A BaseBook is built from the parsed novel so that cacheDir can store the directory
            // from this page without a second request.
            BaseBook book1 = BaseBook.createBaseBook(novel);
            List<Chapter> list = paserDirectory(book1, document);
            cacheDir(book1, list);
        } catch (Exception e) {
        }
        return novel;
    }

    @Override
    public BBNovel getBook(String id, String parserId) throws UIException {
        BBNovel novel = null;
        String bookId = getBookId(id);
        if (bookId.startsWith("/")) {
            bookId = bookId.replaceFirst("/", "");
        }
        if (bookId.endsWith("/")) {
            bookId = bookId.substring(0, bookId.length() - 1);
        }
        String base_url = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        // The book page URL here is base URL + id + "/", with no slash placed between them.
        String url = base_url + bookId + "/";
        try {
            Document document = Jsoup.parse(NetWorkUtil.getNetString(url));
            novel = parseBook(id, document);
        } catch (UIException e) {
            throw e;
        } catch (Exception e1) {

            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
        }
        return novel;
    }

    @Override
    public boolean checkBookMetaDataValided(BaseBook book) {
        return true;
    }

    @Override
    public String parseChapter(String bookId, String chapterid, String content) throws UIException, ChapterContentSyncException {
        // Empty HTML is reported as a data-format error, unlike an empty extraction result, which
        // is a sync error.
        if (TextUtils.isEmpty(content)) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
        }
        Document document = Jsoup.parse(content);
        if (document == null) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
        }
        BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
        String TextContent = null;
        try {
            // The banner div is removed from the document first, so its text cannot show up in the
            // extracted chapter.
            Elements elements = document.select("div[style=color:#ff6600;font-size:16px;text-align:center]");
            elements.remove();
            // The text container is chosen by the parser's divkey selector. Example:
            // "<p>a</p><p>b<br>c</p>" becomes "a\nb\nc\n".
            TextContent = document.select(parser.divkey).html();
            TextContent = TextContent.replaceAll("<p>", "").replaceAll("<br>", "\n").replaceAll("</p>", "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No text after extraction, including a failed select, is reported as a chapter-sync
        // failure.
        if (TextUtils.isEmpty(TextContent)) {
            throw new ChapterContentSyncException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
        }
        TextContent = ContentUtils.formatParagraph(TextContent);
        return TextContent;
    }
}
