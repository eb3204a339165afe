/*
 * Fetches book details, a synthesized chapter list and chapter text from one site's HTML pages,
 * and writes chapter text to the cache. getBook reads the info page for metadata, follows its
 * reading link to learn the chapter count and the chapter directory prefix, and caches chapter 1
 * from that same page. getChapterContentFromNetAndSaveSync later builds each chapter URL from the
 * stored dirId plus the chapter number, so it depends on getBook having filled dirId. Chapter
 * lists are not scraped: they are numbered 1..chapter_count, which is why a book is valid only
 * when chapter_count is positive.
 */
package com.api.content.jj;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BookModelParser;
import com.api.content.BookSource;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class JJBookContentFetcher extends BaseBookContentFetcher {

	/**
	 * Parses the site's day-precision date text; the output format is a different one,
	 * updateDateFormat.
	 */
	private static final SimpleDateFormat webDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public JJBookContentFetcher() {
		super(9);
	}

	@Override
	public boolean checkBookMetaDataValided(BaseBook book) {
		// A null book or a zero or negative chapter_count is invalid, since either would yield an
		// empty synthesized directory.
		boolean valid = false;
		if (book != null) {
			valid = book.chapter_count > 0;
		}
		return valid;
	}

	/**
	 * Turns an already parsed chapter page into plain text using the selector and the removal
	 * strings configured for this source type. The offline check runs first, so an off-line notice
	 * page raises BookOffLineException rather than being returned as chapter text.
	 */
	private String parseDocument(String book_id, Document doc) throws UIException, ChapterContentSyncException, BookOffLineException {
		BookModelParser bmp = XApp.getInstance().getParserModel().getParserByType(type);
		List<String> replaceStringList = bmp.replaceKey;
		String content = null;
		if (!preParseChapterContent(book_id, doc)) {
			throw new ChapterContentSyncException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
		}
		// Each configured replaceKey string is deleted from the selected element's HTML before the
		// tags are converted.
		Elements divElements = doc.select(bmp.divkey);
		content = divElements.html();
		for (String s : replaceStringList) {
			content = content.replace(s, "");
		}
		// 去掉段落标签，并把换行标签转换成换行符
		content = content.replaceAll("<p>", "");
		content = content.replaceAll("<br>", "\n");
		content = content.replaceAll("</p>", "\n");
		// An empty result is treated as a failed sync, not as an empty chapter.
		if (TextUtils.isEmpty(content)) {
			throw new ChapterContentSyncException(XApp.getInstance().getResources()
					.getString(R.string.ft_hint_get_chapter_content_err));
		}
		content = ContentUtils.formatParagraph(content);
		return content;
	}

	@Override
	public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapter_id) throws FileNotFoundException, UIException, ChapterContentSyncException,
			BookOffLineException {
		String dirId = book.dirId;
		// Without a directory prefix no URL can be built, so the call returns without fetching or
		// caching anything.
		if (TextUtils.isEmpty(dirId)) {
			return;
		}
		// The leading slash is dropped because a slash is already added after baseUrl. For
		// example, dirId "/a/12/" and chapter "3" give baseUrl + "/a/12/3.html".
		if (dirId.startsWith("/")) {
			dirId = dirId.substring(1);
		}
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		String chapterUrl = baseUrl + "/" + dirId + chapter_id + ".html";
		String chapterContent = null;
		try {
			String book_content = NetWorkUtil.getNetString(chapterUrl);
			chapterContent = parseChapter(this.getBookId(book), chapter_id, book_content);
			// 尝试将末尾的<div>部分删除
			if (chapterContent.contains("<div") && chapterContent.endsWith("</div>")) {
				chapterContent = chapterContent.substring(0, chapterContent.indexOf("<div"));
			}
			this.saveCache(book, chapter_id, chapterContent);
			System.gc();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
		} catch (IOException e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
		}
	}

	@Override
	public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
		// Ids are 1-based strings, "1" to chapter_count, so they line up with the "N.html" page
		// names. A count of zero or less gives an empty list.
		List<Chapter> mChapterList = new ArrayList<Chapter>();
		for (int i = 0; i < book.chapter_count; i++) {
			Chapter chapter = new Chapter();
			chapter.setId((i + 1) + "");
			chapter.setName("第" + (i + 1) + "章");
			mChapterList.add(chapter);
		}
		return mChapterList;
	}

	@Override
	public BBNovel getBook(String bookId, String content) throws UIException {
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		BBNovel bbNovel = null;
		String originalId = bookId;
		bookId = this.getBookId(bookId);
		String bookUrl = baseUrl;
		// For example, id "book/5" becomes baseUrl + "/book/5.htm"; ids already ending in ".htm"
		// or ".html" get no suffix.
		if (!bookId.startsWith("/")) {
			bookUrl += "/";
		}
		bookUrl += bookId;
		if (!bookId.endsWith(".htm") && !bookId.endsWith(".html")) {
			bookUrl += ".htm";
		}
		try {
			String book_content = NetWorkUtil.getNetString(bookUrl);
			Document doc = Jsoup.parse(book_content);
			Elements navItemDetails = doc.select("div[class=downInfoRowL]");
			String author = null;
			author = navItemDetails.select("li[class=zuozhe]").select("a").text().trim();
			String cover = null;
			Elements imgDetails = navItemDetails.select("span[class=img]").select("img");
			cover = imgDetails.attr("src");
			String title = null;
			title = imgDetails.attr("alt").trim();
			title = title.replace("《", "").replace("》", "");
			String category = null;
			Elements infoList = doc.select("div[class=downInfoRowL]").select("li");
			// The info list items are read by position: 1 holds the category, 2 the size, 5 the
			// status and 7 the update date. Missing items in the optional blocks leave their
			// defaults.
			category = infoList.get(1).text().trim().replace("书籍分类：", "");
			boolean isFinished;
			try {
				isFinished = infoList.get(5).text().trim().contains("完结");
			} catch (Exception e1) {
				e1.printStackTrace();
				isFinished = false;
			}
			// Fallback word count between 300000 and 599999, kept when the size text cannot be
			// parsed.
			float words = new Random().nextInt(300000) + 300000;
			try {
				String sizeStr = infoList.get(2).text().trim().replace("书籍大小：", "");
				if (sizeStr.endsWith("MB")) {
					sizeStr = sizeStr.replace("MB", "").replaceAll(" ", "");
					// For example, "2.5 MB" gives 2.5 × 1,000,000 / 1.85 ≈ 1,351,351 words, and
					// "500KB" gives 500,000 / 1.85 ≈ 270,270.
					words = (Float.valueOf(sizeStr) * 1000 * 1000) / 1.85f;
				} else if (sizeStr.endsWith("KB")) {
					sizeStr = sizeStr.replace("KB", "").replaceAll(" ", "");
					words = (Float.valueOf(sizeStr) * 1000) / 1.85f;
				} else {
					// 无单位时按字节数处理，解析失败则保留随机字数
					try {
						words = Float.valueOf(sizeStr.replace(" ", "")) / 1.85f;
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String updateDate = null;
			// If the date cannot be read, the current time is formatted instead.
			Date date = new Date();
			try {
				String dateStr = infoList.get(7).text().trim();
				dateStr = dateStr.replace("最后更新：", "");
				date = webDateFormat.parse(dateStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateDate = updateDateFormat.format(date);
			String brief = null;
			brief = doc.select("div[id=mainSoftIntro]").html();
			brief = brief.replace("<br>", "\n").replace("<br />", "");
			brief = brief.replaceAll("<div id=\"gradient\"></div>", "").replace("<span style=\"color: #6f6f6f\">", "").replace("<span style=\"color:#7f7f7f\">",
					"").replace("</span>", "");
			String dirId = null;
			String dirUrl = doc.select("li[class=yuedu]").select("a").attr("href");
			// The reading link points at chapter 1's page. Removing "1.html" leaves the prefix
			// that later has other chapter numbers appended to it.
			dirId = dirUrl.replace("1.html", "");
			// The host for the directory page comes from the system property "app.jj.host" when it
			// is set, not from the parser's baseUrl.
			String dirUrl2 = System.getProperty("app.jj.host", "http://www.jjxsw.com");
			if (!dirUrl.startsWith("/")) {
				dirUrl = "/" + dirUrl;
			}
			dirUrl2 += dirUrl;
			System.gc();
			book_content = NetWorkUtil.getNetString(dirUrl2);
			doc = Jsoup.parse(book_content);
			// Defaults to 1 when the pager's second bold element is missing or not a number.
			int chapter_count = 1;
			try {
				Elements readSelect = doc.select("div[class=view_page]").select("b");
				chapter_count = Integer.parseInt(readSelect.get(1).text().trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
			bbNovel = new BBNovel();
			// The caller's original id is stored, not the value normalized by getBookId.
			bbNovel.id = originalId;
			bbNovel.author = author;
			bbNovel.brief = formatBrief(brief);
			bbNovel.category = category;
			bbNovel.cover = cover;
			bbNovel.title = title;
			bbNovel.chapter_count = chapter_count;
			bbNovel.words = (int) words;
			bbNovel.dirId = dirId;
			bbNovel.updateDate = updateDate;
			bbNovel.isFinished = isFinished;
			bbNovel.setSrcType(BookSource.BOOK_SRC_JJ);
			String chapter_id = "1";
			BaseBook book = BaseBook.createBaseBook(bbNovel);
			// The fetched page is chapter 1 itself, so it is parsed and cached here to save a
			// second download when reading starts.
			if (!BookContentFetcherCollection.hasCached(book, chapter_id)) {
				String chapterContent = parseDocument(bookId, doc);
				if (chapterContent.contains("<div") && chapterContent.endsWith("</div>")) {
					chapterContent = chapterContent.substring(0, chapterContent.indexOf("<div"));
				}
				this.saveCache(book, chapter_id, chapterContent);
			}
			System.gc();
		} catch (UIException e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
		} catch (Exception e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
		}
		return bbNovel;
	}

	@Override
	public boolean preParseChapterContent(String book_id, Document doc) throws BookOffLineException {
		Elements select = doc.select("div[class=container]");
		String content = select.text();
		if (!TextUtils.isEmpty(content)) {
			// Either notice text means the book is gone; the exception carries the type and id so
			// the caller can act on it.
			if (content.contains("此信息不存在") || content.contains("如您的浏览器未自动跳转，请点击返回")) {
				throw new BookOffLineException(this.type, book_id);
			}
		}
		return true;
	}

	@Override
	public boolean needCacheDir() {
		// 目录按章节数生成，无需缓存
		return false;
	}

}
