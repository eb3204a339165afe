/*
 * Scrapes source 18, where a book is one article split over numbered pages and each page is served
 * as a chapter whose id is the page number as a string, starting at "1". getChapterUrl maps a page
 * number to a URL, and extractContent turns a page's content block into indented lines. The first
 * directory request reads the page count from the pager on page 1 and stores it on the book. That
 * same request saves book metadata to the database and caches page 1 from the same download.
 * getBook reads the same heading, description, tags, pager and breadcrumb, without caching
 * anything.
 */
package com.api.content.blwenku;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BookModelParser;
import com.api.content.BookSource;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.brimeto.base.rank.BaseBook;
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BLWenkuBookContentFetcher extends BaseBookContentFetcher {

    /**
     * Formats the current time as the update date in getBook.
     */
    static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public BLWenkuBookContentFetcher() {
        // 18 matches the "18__" prefix used for novel ids of this source.
        super(18);
    }

    @Override
    protected boolean preParseChapterContent(String chapterId, Document doc) throws BookOffLineException {
        return true;
    }

    /**
     * Collects the text of the content block up to the "ggk2" marker div, one indented paragraph per line.
     */
    protected String extractContent(String bookId, String chapterId, Document doc) throws UIException {

        // Only the first element matching divkey is used; none at all is a format error.
        Elements elements = doc.select(XApp.getInstance().getParserModel().getParserByType(type).divkey);
        if(elements.isEmpty())
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));

        Element root = elements.first();
        Element terminal = null;
        // The ggk2 div marks where the text ends. A page without it is rejected even if the
        // content block exists.
        Elements endMarkers = doc.select("div[class=ggk2]");
        if(endMarkers.isEmpty())
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
        else
            terminal = endMarkers.first();

        StringBuilder builder = new StringBuilder();
        Elements sub = root.children();
        // Handles two layouts. If the content block has children, they are read until the marker.
        // Otherwise the elements that follow the block are read until the marker. The marker is
        // matched by identity, not by equal content.
        if(!sub.isEmpty()) {
            String content = null;
            for (Element element : root.children()) {

                if (element == terminal)
                    break;

                content = element.text().trim() ;

                // In this layout all spaces, ideographic spaces, tabs, newlines and non-breaking
                // spaces are removed, including those inside the text, so "a b" becomes "ab". The
                // sibling layout below only trims.
                content = content.replace(" ", "");
                content = content.replace("\u3000", "");
                content = content.replace("\n", "");
                content = content.replace("\t", "");
                content =content.replace("\u00A0", "");

                // Empty paragraphs are skipped. Each kept paragraph is prefixed with two
                // ideographic spaces and ends with a newline.
                if (!TextUtils.isEmpty(content))
                    builder.append("\u3000\u3000"+content + "\n");
            }
        }else {
            Element element = root.nextElementSibling();
            while(element!= null) {

                if(element == terminal)
                    break;

                String content = element.text().trim();

                if (!TextUtils.isEmpty(content))
                    builder.append("\u3000\u3000"+content + "\n");
                element = element.nextElementSibling();
            }
        }

        return builder.toString();
    }

    @Override
    protected String parseChapter(String bookId, String chapterId, String html) throws UIException {

        if(TextUtils.isEmpty(html))
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));

        Document doc = Jsoup.parse(html);
        if (doc == null)
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));

        return extractContent(bookId,chapterId,doc);
    }

    @Override
    public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapterId) throws FileNotFoundException, UIException {

        String bid = getBookId(book);
        String url = getChapterUrl(book, chapterId);

        try {

            String netString = NetWorkUtil.getNetString(url);
            String html = parseChapter(getBookId(book), chapterId, netString);
            // When the text contains "<div" and ends with "</div>", everything from the first
            // "<div" is cut, so "text\n<div>x</div>" becomes "text\n".
            if(html.contains("<div") && html.endsWith("</div>"))
                html = html.substring(0, html.indexOf("<div"));
            saveCache(book, chapterId, html);

            System.gc();
        }catch (UnknownHostException e) {
            e.printStackTrace();
            // Listed before IOException because it is a subclass, so host failures get the server
            // error message.
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
        }catch (IOException e) {
            throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
        }

    }

    private String getChapterUrl(BaseBook book, String chapterId) {
        BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
        String bid = getBookId(book);
        String url = null;

        // Three URL shapes. For bid "plus/view.php?aid=7" and page 3 the URL is
        // baseUrl/plus/view.php?aid=7&pageno=3. For bid "a/123.html", page 1 is baseUrl/a/123.html
        // and page 3 is baseUrl/a/123_3.html.
        if(bid.contains("plus/view.php?aid=")) {
            url = parser.baseUrl + "/" + bid +"&pageno="+chapterId;
        }else if(chapterId.equals("1")) {
            url = parser.baseUrl + "/" + bid ;
        }else {
            url = parser.baseUrl + "/" + bid.replace(".html","")+"_"+chapterId+".html" ;
        }

        return url;
    }

    @Override
    public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {

        // Despite its name, chapterId holds the book id; it builds the "18__" id and is passed to
        // extractContent.
        String chapterId = getBookId(book);
        // The network is used only while the page count is unknown (zero or less). After that, the
        // list is rebuilt from the stored count.
        if(book.chapter_count <= 0) {

            String url = getChapterUrl(book, "1");
            try {
                String html = NetWorkUtil.getNetString(url);
                if(!TextUtils.isEmpty(html)) {

                    Document doc = Jsoup.parse(html);

                    Elements nextElements = doc.select("a:containsOwn(下一页)");
                    // The page count is the link text in the element just before the one holding
                    // the next-page link. With no pager, the article is a single page and count is 1.
                    int count = nextElements.isEmpty() ? 1 : Integer.parseInt((nextElements.get(0)).parent().previousElementSibling().select("a").text().trim());

                    // Storing the count on the book lets later directory calls skip the download.
                    book.chapter_count = count;

                    BBNovel bbNovel = new BBNovel();
                    bbNovel.id = "18__" + chapterId;

                    // The category is the second ">"-separated part of the breadcrumb item, with
                    // spaces removed. Without a ">" the array index throws, and the catch-all
                    // below reports it as an I/O error.
                    String categoryName = doc.select("li:containsOwn(当前位置)").text().split(">")[1].replace(" ", "");

                    int catId = Category.getCategoryIdByName(categoryName);
                    String headingText = doc.select("h2").text();
                    // The heading is split on the author label: the part before it is the title
                    // and the part after it is the author. A heading without the label makes index
                    // 1 throw.
                    String title = headingText.split("作者：")[0];

                    String brief = formatBrief(doc.select("meta[name=description]").attr("content"));
                    String author = headingText.split("作者：")[1];

                    Elements tagLinks = doc.select("div[id=showpagetags]").select("a");
                    String tagText = "";
                    // Tags are appended with a leading space each, so tags A and B add " A B" to
                    // the brief.
                    for (int i = 0; i < tagLinks.size(); i++) {
                        tagText += " " + tagLinks.get(i).text().trim();
                    }
                    brief += tagText;

                    bbNovel.author = author;
                    bbNovel.brief = brief;

                    bbNovel.categoryId = catId;
                    bbNovel.cover = "";
                    bbNovel.setSrcType(BookSource.BOOK_SRC_blwenku);
                    bbNovel.title = title;
                    bbNovel.chapter_count = count;
                    // A page with no title is not written to the database, but the count stays
                    // stored and page 1 is still cached.
                    if(TextUtils.isEmpty(bbNovel.title))
                        bbNovel = null;

                    if(bbNovel != null)
                        XApp.getInstance().getDBHelper().syncCacheBook(bbNovel);


                    //cache first chapter
                    if(!BookContentFetcherCollection.hasCached(book, "1")) {
                        String content = extractContent(chapterId, "1", doc);
                        saveCache(book, "1", content);
                    }
                }

            }catch (UnknownHostException e) {
                e.printStackTrace();
                throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
            }catch (IOException e) {
                throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
            }catch (Exception e) {
                // Parsing failures such as a bad page number or a missing heading part end up here
                // and use the I/O error message.
                throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
            }

            System.gc();
        }

        List<Chapter> chapters = new ArrayList<>();
        int i = 0;
        // Builds ids "1" to n with matching page names; a count of 3 gives ids 1, 2 and 3. If the
        // count is still 0, for example after an empty response, the list is empty.
        while(i < book.chapter_count) {
            Chapter chapter = new Chapter();
            chapter.setId(""+(++i));
            chapter.setName("第" + i + "章");
            chapters.add(chapter);
        }

        return chapters;
    }

    @Override
    public BBNovel getBook(String bookId, String dirId) throws UIException {
        // At most one leading and one trailing slash are removed, so "/a/123.html/" becomes
        // "a/123.html".
        String bid = getBookId(bookId);
        if(bid.startsWith("/"))
            bid = bid.replaceFirst("/", "");

        if(bid.endsWith("/"))
            bid = bid.substring(0, bid.length() - 1);
        BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
        String url = parser.baseUrl + "/" + bid;

        try {
            String html = NetWorkUtil.getNetString(url);
            Document doc = Jsoup.parse(html);

            String headingText = doc.select("h2").text();
            String title = headingText.split("作者：")[0];

            String brief = formatBrief(doc.select("meta[name=description]").attr("content"));
            String author = headingText.split("作者：")[1];

            BBNovel novel = new BBNovel();

            Elements elements = doc.select("div[id=showpagetags]").select("a");
            String tagText = "";
            for (int i = 0; i < elements.size(); i++) {
                tagText += " " + elements.get(i).text().trim();
            }
            brief += tagText;

            int count = 0;
            Elements nextElements = doc.select("a:containsOwn(下一页)");
            // Same pager rule as the directory: no next-page link means a single page.
            count = nextElements.isEmpty() ? 1 : Integer.parseInt((nextElements.get(0)).parent().previousElementSibling().select("a").text().trim());

            novel.id = "18__" + getBookId(bookId);
            novel.updateDate = dateFormat.format(new Date());
            novel.chapter_count = count;
            novel.author = author;
            novel.setSrcType(BookSource.BOOK_SRC_blwenku);


            novel.brief = brief;
            // Unlike the directory path, a missing category here only leaves categoryId unset.
            try {
                String categoryName = doc.select("li:containsOwn(当前位置)").text().split(">")[1].replace(" ", "");

                int catId = Category.getCategoryIdByName(categoryName);
                novel.categoryId = catId;
            }catch (Exception e) {
                e.printStackTrace();
            }
            novel.cover = "";
            novel.title = title;

            // A page without a title gives a null result instead of an error.
            if(TextUtils.isEmpty(novel.title))
                novel = null;

            return novel;
        }catch (Exception e) {
            // Network and parsing failures alike become one book-info error.
            throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
        }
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
