/*
 * Fetches book data and chapter text for a site whose chapters are numbered pages under one common
 * prefix. getBook scrapes the book page for metadata, counts the catalog entries, and stores the
 * first chapter link without its "1.html" suffix as dirId. The directory is then built as chapters
 * 1..chapterCount without any request. Each chapter is downloaded from baseUrl + dirId + number +
 * ".html". checkBookMetaDataValided requires both the chapter count and dirId, because the
 * directory and the chapter URLs depend on them.
 */
package com.api.content.fanfan;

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

public class FFBookContentFetcher extends BaseBookContentFetcher {

	public FFBookContentFetcher() {
		super(5);
	}

	@Override
	public void getChapterContentFromNetAndSaveSync(BaseBook baseBook, String chapterId) throws FileNotFoundException, UIException, ChapterContentSyncException {
		String dirId = baseBook.dirId;
		// Without a usable prefix the call returns quietly: nothing is fetched or saved, and no
		// exception reaches the caller. Only a prefix of the form "/book...-" is used; for
		// example, dirId "/book/42-" and chapter "7" give baseUrl + "/book/42-7.html".
		if(TextUtils.isEmpty(dirId))return;
		if(dirId.startsWith("/book") && dirId.endsWith("-")){
			String url = XApp.getInstance().getParserModel().getParserByType(type).baseUrl+dirId+chapterId+".html";
			try{
				String data = NetWorkUtil.getNetString(url);
				saveCache(baseBook,chapterId, parseChapter(getBookId(baseBook), chapterId, data));
				data = null;
				System.gc();
			}catch (UnknownHostException e) {
				throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
			} catch (IOException e) {
				throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
			}catch(Exception e){
				throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
			}
		}
	}

	@Override
	public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook baseBook) throws UIException, DirectoryNotFoundException {
		// Builds the list from the stored count only. Ids "1".."n" match the numbered page names,
		// and each name reads "Chapter n" in the site's language. A count of zero gives an empty
		// list.
		List<Chapter> chapters = new ArrayList<Chapter>();
		for(int i=0;i<baseBook.getChapterCount();i++){
			Chapter chapter = new Chapter();
			chapter.setId((i+1)+"");
			chapter.setName("第"+(i+1)+"章");
			chapters.add(chapter);
		}
		return chapters;
	}

	@Override
	public boolean checkBookMetaDataValided(BaseBook baseBook) {
		// Both the chapter count and dirId are required, because the directory and every chapter
		// URL are built from them.
		if(baseBook == null || baseBook.getChapterCount()<=0 || TextUtils.isEmpty(baseBook.dirId)) return false;
		return true;
	}

	/**
	 * Matches the day-precision update date on the book page.
	 */
	private static final SimpleDateFormat webDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@Override
	public BBNovel getBook(String bookId, String word) throws UIException {
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		String bookPath = getBookId(bookId);
		// Adds a slash only when the book path lacks one.
		String url = baseUrl+(!bookPath.startsWith("/")?("/"+bookPath):bookPath);
		try{
			String data = NetWorkUtil.getNetString(url);
			Document document = Jsoup.parse(data);
			Elements es_title = document.select("div[class=info-left]").select("div[class=cover]");
			String title = es_title.select("img").attr("alt");
			// The cover src is site-relative, so baseUrl is prefixed.
			String img = baseUrl+es_title.select("img").attr("src");
			Elements es_info = document.select("div[class=info-right]").select("div[class=desc]");
			String briefInfo = es_info.select("div[class=descInfo]").text().trim();
			// The tip spans are read by position: 0 is category, 1 is size, 2 is author and 3 is
			// update time.
			Elements es_tips = es_info.select("div[class=descTip]").select("span");
			// If the update time is missing or unparsable, the current time is used instead.
			String lastUpdate=null;Date dateU = new Date();
			try{
				lastUpdate = es_tips.get(3).text().trim().replace("时间：", "");
				dateU = webDateFormat.parse(lastUpdate);
			}catch(Exception e){
				e.printStackTrace();
			}
			String classify = es_tips.get(0).text().trim().replace("分类：", "");
			String size = es_tips.get(1).text().trim().replace("大小：", "");
			// Words are estimated from file size at 1.35 bytes per word, with decimal units. For
			// example, "2 MB" gives 2000000/1.35, about 1481481, and "500 KB" gives about 370370.
			// A bare number is divided the same way, and an unparsable bare number keeps the
			// random 10000..10999. An unparsable MB or KB value fails the whole lookup.
			float words = new Random().nextInt(1000)+10000;
			if(size.endsWith("MB")){
				String sizeS = size.replace("MB", "");
				String sizeS2 = sizeS.replaceAll(" ", "");
				float k = Float.valueOf(sizeS2)*1000*1000;
				words = k/1.35f;
			}else if(size.endsWith("KB")){
				String sizeS = size.replace("KB", "");
				String sizeS2 = sizeS.replaceAll(" ", "");
				float k = Float.valueOf(sizeS2)*1000;
				words = k/1.35f;
			}else{
				try{
					String sizeS = size.replace(" ", "");
					float k = Float.valueOf(sizeS);
					words = k/1.35f;
				}catch(Exception e){}
			}
			String author = es_tips.get(2).text().trim().replace("作者：", "");
			Elements es_chapters = document.select("div[class=catalog]").select("ul[class=clearfix]").select("li");
			int chapterCount = es_chapters.size();

			BBNovel book = new BBNovel();
			book.id = bookId;
			book.setSrcType(BookSource.BOOK_SRC_fanfanxiaoshuo);
			book.author = author;
			book.brief = briefInfo;
			book.category = classify;
			book.cover = img;
			book.title = title;
			book.chapter_count = chapterCount;
			book.updateDate = updateDateFormat.format(dateU);
			book.words = (int)words;

			// A book with no catalog entries yields null, because no dirId can be derived.
			// Otherwise the first link, for example "/book/42-1.html", becomes the prefix
			// "/book/42-".
			if(es_chapters.size()>0){
				String firstChapterId = es_chapters.get(0).select("a").attr("href");
				firstChapterId = firstChapterId.replace("1.html", "");
				book.dirId = firstChapterId;
				return book;
			}else{
				return null;
			}
		}catch(Exception e){
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
		}
	}

	@Override
	public boolean needCacheDir() {
		return false;
	}

	@Override
	protected boolean preParseChapterContent(String data, Document document) throws BookOffLineException {
		return true;
	}

}
