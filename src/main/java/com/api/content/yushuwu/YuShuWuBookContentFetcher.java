/*
 * Scrapes one site's book pages with Jsoup to build a chapter list, book metadata and chapter
 * text, and stores them through the base class's cacheDir and saveCache. The book page is
 * baseUrl/read/<bookId>/ and a chapter page is baseUrl/read/<bookId>/<chapId>/. baseUrl, divkey
 * and replaceKey come from the parser that getParserByType returns for the inherited type field.
 * Chapter ids cut from the book page's link hrefs are the ids later put back into the chapter URL.
 */
package com.api.content.yushuwu;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BookModelParser;
import com.api.content.BookSource;
import com.api.content.BaseBookContentFetcher;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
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
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YuShuWuBookContentFetcher extends BaseBookContentFetcher {
	public YuShuWuBookContentFetcher() {
		super(17);
	}
	
	/**
	 * Downloads and parses one chapter, then saves it with saveCache. An empty page, or one where
	 * divkey matches nothing, surfaces as parseChapter's UIException. An unknown host maps to the
	 * server-error text and other I/O errors to the I/O-error text.
	 */
	@Override
	public void getChapterContentFromNetAndSaveSync(BaseBook book, String chapId) throws FileNotFoundException, UIException {
		
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		String UrlChapId = chapId;
		String Url = baseUrl+"/read/"+getBookId(book)+"/"+UrlChapId+"/";
		
		try {
			String res = NetWorkUtil.getNetString(Url);
			String c = parseChapter(getBookId(book), chapId, res);

			// Cut off any trailing block appended after the chapter text
			c = c.contains("<div") ? (c.endsWith("</div>") ? c.substring(0, c
					.indexOf("<div")) : c) : c;
			// The trim above cuts only when the text both contains "<div" and ends with "</div>",
			// and it cuts at the first "<div": "Line\n<div>x</div>" is saved as "Line\n", while a
			// "<div" that does not end the text leaves it whole.
			saveCache(book, chapId, c);
			
			System.gc();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new UIException(XApp.getInstance().getResources()
					.getString(R.string.txt_server_error));
		} catch (IOException e) {
			throw new UIException(XApp.getInstance().getResources()
					.getString(R.string.txt_io_error));
		}
	}

	/**
	 * Returns true for every document, so no page is rejected as offline here.
	 */
	@Override
	protected boolean preParseChapterContent(String id, Document doc)
			throws BookOffLineException {
		return true;
	}

	/**
	 * Joins the HTML of every element matched by divkey and deletes each replaceKey string
	 * literally. It then drops <p>, turns <br> and </p> into newlines, and passes the result to
	 * ContentUtils.formatParagraph. The keys are removed before the tags are rewritten, so they
	 * must match the markup as Jsoup prints it.
	 */
	@Override
	protected String parseChapter(String bookid, String id, String html)	throws UIException {
		if (TextUtils.isEmpty(html)) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}

		Document doc = Jsoup.parse(html);
		
		
		if(doc==null){
			throw new UIException(XApp.getInstance().getResources().getString(R.string.txt_data_format_error));
		}
		

		BookModelParser parser = XApp.getInstance().getParserModel().getParserByType(type);
		
		List<String> replaceKey = parser.replaceKey;
		
		String divKey = parser.divkey;
		
		String content = doc.select(divKey).html();
		
		for(String key:replaceKey){
			content = content.replace(key, "");
		}
		
		// replaceAll takes a regular expression, but none of these three patterns has a special
		// character, so each matches literally: "<p>One</p><p>Two</p>" becomes "One\nTwo\n".
		content = content.replaceAll("<p>", "");
		content = content.replaceAll("<br>", "\n");
		
		content = content.replaceAll("</p>", "\n");

		// Only a zero-length string fails here; text left as just "\n" passes.
		if (TextUtils.isEmpty(content)) {
			throw new UIException(XApp.getInstance().getResources().getString(R.string.ft_hint_get_chapter_content_err));
		}

		content = ContentUtils.formatParagraph(content);
		
		return content;
	}
	
	@Override
	public boolean needCacheDir() {
		return true;
	}

	/**
	 * An empty response throws DirectoryNotFoundException carrying the book's id. Otherwise the
	 * page's metadata fills a BBNovel, every chapter link becomes a Chapter in page order, and the
	 * list, empty or not, is cached for book with cacheDir and returned.
	 */
	@Override
	public List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook book) throws UIException, DirectoryNotFoundException {
		// The DirectoryNotFoundException below is passed on; any other failure becomes a
		// UIException, and nothing is cached.
		List<Chapter> results = new LinkedList<Chapter>();
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		String Url = baseUrl+"/read/"+getBookId(book)+"/";

		String url = Url;
		try {
			String res = NetWorkUtil.getNetString(url);
			BBNovel bn = new BBNovel();
			bn.id = book.id;
			if (TextUtils.isEmpty(res)) {
				throw new DirectoryNotFoundException(bn.id);
			}

			Document doc = Jsoup.parse(res);
			
			// This local type holds the category text and hides the inherited type field for the
			// rest of the try block; the parser lookup above runs before it and still reads the
			// field.
			String type = doc.select("a[class=typename]").text().trim();
			String img = doc.select("meta[property=og:image]").attr("content");
			
			
			bn.setSrcType(BookSource.BOOK_SRC_YuShuWu);
			bn.author = doc.select("div[id=bookdetail]").select("div[class=infotitle]").select("a").text().trim();
			
			bn.brief = doc.select("div[id=bookdetail]").select("div[id=aboutbook]").text().trim();
			
			bn.category = type;
			
			bn.cover = img;
			
			
			bn.title = doc.select("div[id=bookdetail]").select("div[class=infotitle]").select("h1").text().trim();
			bn.updateDate = doc.select("div[id=bookdetail]").select("time").text().trim();
			
			Elements chaptres = doc.select("div[class=zjbox]").select("dd[class=chapter_list]").select("a");
			
			if (!chaptres.isEmpty()) {
				for (int i = 0; i < chaptres.size(); i++) {
					Element e = chaptres.get(i);
					String cid = e.attr("href");
					Chapter c = new Chapter();
					c.name = e.text().trim();
					// The href loses its "/read/<id>/" prefix and then every "/": if
					// getBookId(bn.id) gives 123, "/read/123/456/" becomes "456".
					c.id = cid.replace("/read/"+ getBookId(bn.id) +"/", "").replace("/", "");
					results.add(c);
				}
			}
			
			cacheDir(book, results);
		} catch (DirectoryNotFoundException e) {
			throw e;
		} catch (UIException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new UIException(XApp.getInstance().getResources()
					.getString(R.string.txt_data_format_error));
		}
		
		return results;
	}

	@Override
	public boolean checkBookMetaDataValided(BaseBook book) {
		return true;
	}

	/**
	 * Scrapes the same page as the directory method but returns the metadata, caching the chapter
	 * list under a new BaseBook holding bookid and dirId. An empty response returns a BBNovel with
	 * only the id and caches nothing, and any failure, fetch errors included, becomes the
	 * book-info error.
	 */
	@Override
	public BBNovel getBook(String bookid, String dirId) throws UIException {
		String realBookId = getBookId(bookid);
		List<Chapter> results = new LinkedList<Chapter>();
		String baseUrl = XApp.getInstance().getParserModel().getParserByType(type).baseUrl;
		String Url = baseUrl+"/read/"+realBookId+"/";

		String url = Url;
		try {
			String res = NetWorkUtil.getNetString(url);
			BBNovel bn = new BBNovel();
			bn.id = bookid;
			if (TextUtils.isEmpty(res)) {
				return bn;
			}

			Document doc = Jsoup.parse(res);
			
			String type = doc.select("a[class=typename]").text().trim();
			String img = doc.select("meta[property=og:image]").attr("content");
			
			bn.author = doc.select("div[id=bookdetail]").select("div[class=infotitle]").select("a").text().trim();
			
			bn.brief = doc.select("div[id=bookdetail]").select("div[id=aboutbook]").text().trim();
			
			bn.category = type;
			
			bn.cover = img;
			
			bn.setSrcType(BookSource.BOOK_SRC_YuShuWu);
			bn.title = doc.select("div[id=bookdetail]").select("div[class=infotitle]").select("h1").text().trim();
			
			bn.updateDate = doc.select("div[id=bookdetail]").select("time").text().trim();
			
			Elements chaptres = doc.select("div[class=zjbox]").select("dd[class=chapter_list]").select("a");
			
			if (!chaptres.isEmpty()) {
				for (int i = 0; i < chaptres.size(); i++) {
					Element e = chaptres.get(i);
					String cid = e.attr("href");
					Chapter c = new Chapter();
					c.name = e.text().trim();
					c.id = cid.replace("/read/"+ getBookId(bn.id) +"/", "").replace("/", "");
					results.add(c);
				}
			}
			BaseBook b = new BaseBook();
			b.setBookId(bookid);
			b.dirId = dirId;
			cacheDir(b, results);
			
			return bn;
		} catch (Exception e) {
			throw new UIException(XApp.getInstance().getResources()
					.getString(R.string.ft_hint_get_book_info_error));
		}
	}
}
