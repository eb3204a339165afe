/*
 * Fetches a book's metadata, chapter list and chapter text from one site. Each method builds a URL
 * from the parser's baseUrl and the book path, downloads the HTML with NetWorkUtil and reads it
 * with jsoup selectors. getBook fills a BBNovel from the book page. getDirectoryFromNetAndSaveSync
 * reads mulu.htm into a Chapter list and caches it. getChapterContentFromNetAndSaveSync downloads
 * one chapter page and hands it to the inherited parseChapter and saveCache. All three methods
 * trim the book path the same way so the parts join with a single slash.
 */
package com.api.content.ewenxue;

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

public class EWenxueBookContentFetcher extends BaseBookContentFetcher {

	public EWenxueBookContentFetcher() {
		super(7);
	}
	
	@Override
	public void getChapterContentFromNetAndSaveSync(BaseBook baseBook, String chapterId) throws FileNotFoundException, UIException, ChapterContentSyncException, BookOffLineException {
		String bookId = getBookId(baseBook);
		// Removes at most one leading and one trailing slash, so "/abc/" becomes "abc" and the URL
		// has exactly one slash after baseUrl.
		if(bookId.startsWith("/")) {bookId = bookId.replaceFirst("/", "");}
		if(bookId.endsWith("/")) { bookId = bookId.substring(0,bookId.length()-1); }
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		// chapterId may arrive with or without a leading slash; for example, book "abc" and
		// chapter "12.htm" give baseUrl + "/abc/12.htm".
		String requestUrl = baseUrl+"/"+bookId+(chapterId.startsWith("/")?chapterId:"/"+chapterId);
		try{
			String data = NetWorkUtil.getNetString(requestUrl);
			// parseChapter receives the untrimmed id from getBookId, and the trimmed one is used
			// only in the URL. Saving happens only after the download succeeded, so a network
			// failure leaves the cache as it was.
			saveCache(baseBook, chapterId, parseChapter(getBookId(baseBook), chapterId, data));
			data = null;
			System.gc();
		}catch (UnknownHostException e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
		} catch (IOException e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
		}
	}

	@Override
	public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook baseBook)	throws UIException, DirectoryNotFoundException {
		List<Chapter> chapters = new ArrayList<Chapter>();
		String bookId = getBookId(baseBook);
		if(bookId.startsWith("/")) {bookId = bookId.replaceFirst("/", "");}
		if(bookId.endsWith("/")) { bookId = bookId.substring(0,bookId.length()-1); }
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		// The directory is a fixed page under the book path.
		String requestUrl = baseUrl+"/"+bookId+"/mulu.htm";
		try{
			String data = NetWorkUtil.getNetString(requestUrl);
			Document document = Jsoup.parse(data);
			// Each li of the chapter list becomes one Chapter, in page order.
			Elements elements = document.select("ul[id=chapters-list]").select("li");
			for(Element element : elements){
				Chapter chapter = new Chapter();
				// Volume headings (class "volumn") stay in the list as entries with the fixed id
				// "volume", so callers can tell them from readable chapters.
				if(element.hasAttr("class") && element.attr("class").equals("volumn")){
					//为volume
					chapter.setId("volume");
					chapter.setName(element.text().trim());
				}else if(element.select("a")!=null){
					chapter.setId(element.select("a").attr("href"));
					chapter.setName(element.text().trim());
				}
				chapters.add(chapter);
			}
			// The directory is cached only after the whole list has parsed. Any failure skips
			// caching and returns null instead of throwing.
			cacheDir(baseBook, chapters);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return chapters;
	}

	@Override
	public boolean checkBookMetaDataValided(BaseBook baseBook) {
		return true;
	}

	/**
	 * Matches the minute-precision update time on the book page; getBook reformats the parsed
	 * value with the inherited updateDateFormat.
	 */
	static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	public BBNovel getBook(String bookId, String word) throws UIException {
		String bookPath = getBookId(bookId);
		if(bookPath.startsWith("/")) {bookPath = bookPath.replaceFirst("/", "");}
		if(bookPath.endsWith("/")) { bookPath = bookPath.substring(0,bookPath.length()-1); }
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
        String requestUrl = baseUrl+"/"+bookPath+"/";
        try{
        	String data = NetWorkUtil.getNetString(requestUrl);
        	Document doc = Jsoup.parse(data);
        	// Scrapes by position: the active breadcrumb item is the title, and the three col-xs-4
        	// items are category, finish status and update time, in that order. A missing item
        	// throws and ends in UIException.
        	String classify = doc.select("ol[class=breadcrumb]").select("li[class=active]").text().trim();
        	String authorInfo = doc.select("small").text().trim();
        	String author = authorInfo.replace("作者：", "");
        	Elements es = doc.select("li[class=col-xs-4 list-group-item no-border]");
        	String category = es.get(0).text().trim().replace("类别：", "");
        	String isFull = es.get(1).text().trim();
        	// The second full-width item holds the latest chapter link. Its href is stripped of
        	// baseUrl so only the path is stored, and replaceAll treats baseUrl as a regex.
        	Element e2 = doc.select("li[class=col-xs-12 list-group-item no-border]").get(1).select("a").get(0);
        	String lastTitle = e2.text();
        	String lastChId = e2.attr("href").replaceAll(baseUrl, "");
        	String updateTime = es.get(2).text().trim().replaceAll("更新时间：", "");
        	String brief = doc.select("div[class=panel panel-default mt20]").select("p[id=all]").text().trim().replace("[收起]", "");
        	String img = doc.select("img[class=img-thumbnail]").attr("src").trim();
        	// The brief falls back from the full text to the short text and then to a fixed
        	// placeholder, so it is never empty.
        	if(brief==null || brief.isEmpty()){
        		brief = doc.select("div[class=panel panel-default mt20]").select("p[id=shot]").text().trim();
        	}
        	if(brief == null || brief.isEmpty()){brief = "大神作品、精彩呈现";}
        	BBNovel book = new BBNovel();
        	book.id = bookId;book.author = author;book.brief = formatBrief(brief);book.title = classify;
        	book.cover = img;book.category = category;book.latestChapterId = lastChId;book.latestChapterName = lastTitle;
        	book.setSrcType(BookSource.BOOK_SRC_ewenxue);
        	String dateString = "2017-10-10 00:00";
        	// An empty or unparsable update time keeps the fixed fallback string instead of
        	// failing the lookup.
        	try{
        		Date date = dateTimeFormat.parse(updateTime);
        		if(date!=null) dateString = updateDateFormat.format(date);
        	}catch(Exception e){
        		e.printStackTrace();
        		dateString = "2017-10-10 00:00";
        	}
        	book.updateDate = dateString;
        	book.latestChapterName = lastTitle;
        	book.cover = img;
        	boolean isFullB = false;
        	// The book is marked finished when the status text contains either completion word.
        	if(isFull.contains("完本") || isFull.contains("完结")) isFullB = true;
        	book.isFinished = isFullB;
        	// The word count is an estimate: chapter_count, as it stands on the new book, times a
        	// random 3000..4999 words per chapter. For example, 100 chapters at 4000 words give
        	// 400000.
        	try{
        		int cha = book.chapter_count;
        		Random random = new Random(System.currentTimeMillis());
        		int per = random.nextInt(2000)+3000;
        		book.words = cha*per;
        	}catch(Exception e){
        		
        	}
        	return book;
        }catch(Exception e){
        	throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
        }
	}

	@Override
	protected boolean preParseChapterContent(String data, Document document) throws BookOffLineException {
		return true;
	}

	@Override
	public boolean needCacheDir() {
		return true;
	}

}
