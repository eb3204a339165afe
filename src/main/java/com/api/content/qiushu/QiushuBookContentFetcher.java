/*
 * Scrapes a second site, where one book page holds both the metadata and the chapter directory,
 * and chapter pages are fetched by the hrefs listed there. paserBookAndDirectory is the shared
 * parser: getBook keeps the BBNovel it fills, while getDirectoryFromNetAndSaveSync keeps the
 * chapter list and caches it. Chapter ids are the raw hrefs, and
 * getChapterContentFromNetAndSaveSync appends them to the book URL, so the way ids are stored
 * decides the way chapter URLs are formed. parseChapter strips links, scripts, nested divs and
 * bold text before turning the HTML into plain paragraphs.
 */
package com.api.content.qiushu;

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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class QiushuBookContentFetcher extends BaseBookContentFetcher {

	/**
	 * Matches the seconds-precision timestamp shown on the book page; updateDateFormat writes it
	 * back out to the minute.
	 */
	private static final SimpleDateFormat webDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat updateDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public QiushuBookContentFetcher() {
		super(19);
	}

	@Override
	public boolean checkBookMetaDataValided(BaseBook book) {
		// Every book is accepted, because the directory is scraped rather than derived from a
		// stored count.
		return true;
	}

	@Override
	public String parseChapter(String book_id, String chapter_id, String book_content) throws UIException, ChapterContentSyncException {
		// Empty input is a data-format error, checked before parsing.
		if (TextUtils.isEmpty(book_content)) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		Document doc = Jsoup.parse(book_content);
		if (doc == null) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		String content = null;
		String divkey = XApp.getInstance().getParserModel().getParserByType(type).divkey;
		Elements divElement = doc.select(divkey);

		// Links, scripts, nested divs and strong tags inside the content block are dropped, so
		// their text never reaches the chapter.
		divElement.select("a").remove();
		divElement.select("script").remove();
		divElement.select("div").remove();
		divElement.select("strong").remove();

		content = divElement.html();
		// Both patterns are reluctant and "." does not cross line breaks, so each removal runs from
		// an opening to the nearest closing on the same line.
		content = content.replaceAll("\\<!--(.+?)--\\>", "");
		// For example, "a&nbsp;b" becomes "ab".
		content = content.replaceAll("&(.+?);", "");// 过滤掉所有&xxx;样式的内容
		// 去掉段落标签，并把换行标签转换成换行符
		content = content.replaceAll("<p>", "");
		content = content.replaceAll("<br>", "\n");
		content = content.replaceAll("</p>", "\n");

		// A chapter reduced to nothing is reported as a sync failure.
		if (TextUtils.isEmpty(content)) {
			throw new ChapterContentSyncException(XApp.getInstance().getResources()
					.getString(R.string.ft_hint_get_chapter_content_err));
		}

		content = ContentUtils.formatParagraph(content);
		return content;
	}

	@Override
	public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapter_id) throws FileNotFoundException, UIException, ChapterContentSyncException {
		String book_id = this.getBookId(book);
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		String bookUrl = baseUrl;
		// Joins the pieces with exactly one slash and trims a trailing one. For example, id
		// "/b/7/" and chapter "123.html" give baseUrl + "/b/7/123.html".
		if (book_id.startsWith("/")) {
			bookUrl += book_id;
		} else {
			bookUrl += "/" + book_id;
		}
		if (bookUrl.endsWith("/")) {
			bookUrl = bookUrl.substring(0, bookUrl.length() - 1);
		}
		String chapterUrl = bookUrl;
		if (chapter_id.startsWith("/")) {
			chapterUrl += chapter_id;
		} else {
			chapterUrl += "/" + chapter_id;
		}
		try {
			String book_content = null;
			book_content = NetWorkUtil.getNetString(chapterUrl);
			String chapterContent = parseChapter(this.getBookId(book), chapter_id, book_content);
			this.saveCache(book, chapter_id, chapterContent);
			System.gc();
		} catch (UnknownHostException e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_server_error));
		} catch (IOException e) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_io_error));
		}
	}

	@Override
	public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
		// The BBNovel filled here is discarded; only the chapter list is cached and returned.
		BBNovel bbNovel = new BBNovel();
		List<Chapter> bookDirlist = paserBookAndDirectory(book.id, bbNovel);
		this.cacheDir(book, bookDirlist);
		return bookDirlist;
	}

	private List<Chapter> paserBookAndDirectory(String bookId, BBNovel bbNovel) throws UIException, DirectoryNotFoundException {
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		bookId = this.getBookId(bookId);
		String bookUrl = baseUrl;
		if (!bookId.startsWith("/")) {
			bookUrl += "/";
		}
		bookUrl += bookId;
		Document doc = null;
		try {
			String book_content = NetWorkUtil.getNetString(bookUrl);
			doc = Jsoup.parse(book_content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any fetch or parse failure leaves doc null and is reported as a book-info error.
		if (doc == null) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
		}

		String cover = null;
		try {
			cover = doc.select("div[class=book_cover]").select("img").attr("src");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		String title = null;
		String author = null;
		try {
			Elements titleE = doc.select("div[class=xiaoshuo]").select("div[class=title]");
			title = titleE.select("h1").text();
			author = titleE.select("span[class=author]").text().replace("文/", "");
		} catch (Exception e) {
		}
		String category = null;
		try {
			doc.select("div[class=xiaoshuo]").select("div[class=title]");
			category = doc.select("div[class=nowplace]").text().trim();
			// Keeps the segment between the first and second " > ", so "Home > Fantasy > Title"
			// yields "Fantasy". A missing separator throws, and category is left as whatever the
			// failed step had set.
			category = category.substring(category.indexOf(" > ") + " > ".length(), category.length());
			category = category.substring(0, category.indexOf(" > "));
		} catch (Exception e) {
		}
		// The word count always stays this random value; the page is not read for it.
		float words = new Random().nextInt(300000) + 800000; // 初始化字数为80到110万
		String updateDate = null;
		Date date = new Date();
		try {
			String dateStr = doc.select("div[class=nowplace]").select("span[id=view_new]").text().trim();
			dateStr = dateStr.replace("小说更新时间:", "");
			date = webDateFormat.parse(dateStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateDate = updateDateFormat.format(date);
		// Default brief, replaced by the second paragraph of the intro block when there is one.
		String brief = "作者太懒了，连简介都懒得写咯!";
		try {
			brief = doc.select("div[class=intro]").select("p").get(1).text().trim();
		} catch (Exception e1) {
		}

		// A missing title is the one metadata failure that aborts parsing.
		if (TextUtils.isEmpty(title)) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
		}
		if (bbNovel == null) {
			bbNovel = new BBNovel();
			bbNovel.isFinished = false;
		}
		// The stored id is the normalized id prefixed with "19__".
		bbNovel.id = "19__" + bookId;
		bbNovel.author = author;
		bbNovel.brief = formatBrief(brief);
		bbNovel.category = category;
		bbNovel.categoryId = 0;
		bbNovel.cover = cover;
		bbNovel.title = title;
		bbNovel.words = (int) words;
		// The source does not use dirId; chapter URLs come from the hrefs instead.
		bbNovel.dirId = null;
		bbNovel.updateDate = updateDate;
		bbNovel.setSrcType(BookSource.BOOK_SRC_qiuShu);
		System.gc();
		List<Chapter> bookDirlist = new ArrayList<Chapter>();
		Chapter chapter = null;
		List<Chapter> bookDirlist_temp = new ArrayList<Chapter>();
		try {
			Elements dirUlElements = doc.select("div[class=book_con_list]");
			if (dirUlElements.size() > 0) {
				Elements dirList = null;
				// With two or more directory blocks, the returned list is built from the second
				// block; with one block, from the first.
				if (dirUlElements.size() > 1) {
					dirList = dirUlElements.get(0).select("li");
					for (int i = 0; i < dirList.size(); i++) {
						Element el = dirList.get(i);
						try {
							String href = el.select("a").attr("href");
							String content = el.select("a").text().trim();
							if (!TextUtils.isEmpty(href) && !TextUtils.isEmpty(content)) {
								chapter = new Chapter();
								chapter.setId(href);
								chapter.setName(content);
								bookDirlist_temp.add(chapter);
							}
						} catch (Exception e) {
							// 忽略解析失败的章节
							e.printStackTrace();
						}
					}
					dirList = dirUlElements.get(1).select("li");
				} else {
					dirList = dirUlElements.get(0).select("li");
				}
				for (int i = 0; i < dirList.size(); i++) {
					Element el = dirList.get(i);
					try {
						String href = el.select("a").attr("href");
						String content = el.select("a").text().trim();
						// Items without a link or without text are skipped, so they don't add
						// empty chapters.
						if (!TextUtils.isEmpty(href) && !TextUtils.isEmpty(content)) {
							chapter = new Chapter();
							chapter.setId(href);
							chapter.setName(content);
							bookDirlist.add(chapter);
						}
					} catch (Exception e) {
						// 忽略解析失败的章节
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A page with metadata but no chapters still fails, as DirectoryNotFoundException.
		if (bookDirlist.isEmpty()) {
			// 未找到目录
			throw new DirectoryNotFoundException(XApp.getInstance().getResources()
					.getString(R.string.ft_hint_get_book_info_error));
		}

		return bookDirlist;
	}

	@Override
	public BBNovel getBook(String bookId, String content) throws UIException {
		BBNovel bbNovel = new BBNovel();
		try {
			// Fills bbNovel in place; the returned directory is ignored. A missing directory is
			// turned into a UIException so callers see one error type.
			paserBookAndDirectory(bookId, bbNovel);
		} catch (DirectoryNotFoundException e) {
			e.printStackTrace();
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_book_info_error));
		}
		return bbNovel;
	}

	@Override
	protected boolean preParseChapterContent(String book_id, Document doc) throws BookOffLineException {
		// No off-line page is detected for this source; chapter pages are always parsed.
		return true;
	}

	@Override
	public boolean needCacheDir() {
		// Scraped directories are cached, matching the cacheDir call in
		// getDirectoryFromNetAndSaveSync.
		return true;
	}
}
