/*
 * Base class for per-source fetchers that get a book's chapter list and chapter text, keep them as
 * files under a folder named by the numeric source type, and clean up description text.
 * getDirectoryFromPrimaryCacheSync reads index.dir through loadDirFromLocalCache when needCacheDir
 * allows it, and otherwise asks the subclass to fetch the list from the network. cacheDir writes
 * the same format back: one JSON Chapter per line. Chapter pages go through parseChapter, which
 * lets the subclass check the page with preParseChapterContent and then extracts the text with the
 * parser registered for the type. Every path and every id step depends on type, which the
 * constructor sets once.
 */
package com.api.content;

import android.text.TextUtils;

import com.api.bb.BBNovel;
import com.api.bb.BookModelParser;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.google.gson.Gson;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.FileHelper;
import com.braletor.PathUtil;
import com.braletor.api.util.ContentUtils;
import com.braletor.read.R;
import com.braletor.ui.XApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public abstract class BaseBookContentFetcher {
    /**
     * Source id: it names the __type cache folder, is the prefix that getBookId strips, and
     * selects the parser in parseChapter.
     */
    protected final int type;
    public static SimpleDateFormat updateDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");
    
    public BaseBookContentFetcher(int type){
    	this.type = type;
    }
    
    public BBNovel getBook(String bookId, String bookName)
                throws UIException {
        // The base version always returns null.
        return null;
    }
    
    /**
     * 同步获取目录数据。
     */
    public abstract List<Chapter> getDirectoryFromNetAndSaveSync(BaseBook bookImp)
                throws UIException, DirectoryNotFoundException;
    
    /**
     * 检查bookmate data的数据，是否可以用来获取目录。
     */
    public abstract boolean checkBookMetaDataValided(BaseBook baseBook);
    
    /**
     * 这是同步操作，需要缓存目录时先读取本地缓存，读取失败再从网上获取目录数据。
     */
    public final List<Chapter> getDirectoryFromPrimaryCacheSync(BaseBook bookImp)
                throws UIException, DirectoryNotFoundException{
        List<Chapter> dirotyInfos = null;
        // With caching on, a missing file (FileNotFoundException) or a read or parse failure
        // (UIException) is only logged and falls through to the network. A file whose first line
        // is blank gives an empty list, which is returned as a cache hit.
        if (needCacheDir()) {
            try {
                // A fresh list per attempt; if loading fails, this list is dropped and replaced by
                // the network result.
                dirotyInfos = new ArrayList<Chapter>();
                loadDirFromLocalCache(bookImp, dirotyInfos);
                return dirotyInfos;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UIException e) {
                e.printStackTrace();
            }
        }

        // Exceptions from the subclass fetch reach the caller unchanged.
        dirotyInfos = getDirectoryFromNetAndSaveSync(bookImp);
        BBNovel novelopt = XApp.getInstance().getDBHelper().getCacheBook(bookImp.getId());
        // newChapterCount is reset to 0 and written back only after a network fetch. A cache hit
        // leaves it untouched, and a book absent from the database is skipped.
        if(novelopt != null){
        	novelopt.newChapterCount = 0;
	        XApp.getInstance().getDBHelper().syncCacheBook(novelopt);
        }
        return dirotyInfos;
    }
    
    public void clearCacheDir(BaseBook bookImp){
    	if (needCacheDir()) {
    		// Deletes only index.dir; chapter files in the same folder stay.
    		File file = new File(getCacheDirPath(bookImp));
    		FileHelper.deleteFileSafely(file);
    	}
    }
    
    public String getCacheRootPath(BaseBook bookImp){
    	// Per-book folder: for example, type 9 and id "9__abc" give CACHE_PATH/__9/ followed by
    	// the formatted "abc". index.dir and the chapter files sit inside it.
    	return PathUtil.CACHE_PATH + "/__" + type + "/" 
    			+ PathUtil.formatStringForPath(getBookId(bookImp));
    }
    
    /**
     * 目录缓存文件路径：CACHE_PATH/__type/bookId/index.dir
     */
    private String getCacheDirPath(BaseBook bookImp){
    	// Must match getCacheRootPath and getCacheFilePath so the index and the chapters share one
    	// folder.
    	return PathUtil.CACHE_PATH + "/__" + type + "/" 
    			+ PathUtil.formatStringForPath(getBookId(bookImp))
    			+ "/index.dir";
    }
    
    private void loadDirFromLocalCache(BaseBook bookImp,
            List<Chapter> dirotyInfos) throws UIException, FileNotFoundException {
        BufferedReader br = null;
        String cachedir = getCacheDirPath(bookImp);
        File file = new File(cachedir);
        // Thrown explicitly so the caller treats an absent index as a cache miss.
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        FileHelper.creatDirs(file.getParent());
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    file), "utf-8"));
            String str = null;
            Gson gson = new Gson();
            Chapter dirInfo = null;
            while ((str = br.readLine()) != null) {
                // Reading stops at the first blank line, and anything after it is ignored. Each
                // earlier line is one Gson-serialized Chapter.
                if (TextUtils.isEmpty(str)) {
                    break;
                }
                dirInfo = gson.fromJson(str, Chapter.class);
                dirotyInfos.add(dirInfo);            
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Rethrown as is so the caller can tell a missing file from other failures, which
            // become a UIException with an empty message.
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw new UIException("");
        } catch (Exception e) {
            e.printStackTrace();
            throw new UIException("");
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 先缓存到 index.dir_t，然后再改回原名。
     */
    public void cacheDir(BaseBook bookImp, List<Chapter> list){
        String cachedir = getCacheDirPath(bookImp);
        // The list goes to index.dir_t first; a leftover temp file is deleted before writing.
        File file = new File(cachedir + "_t");
        if(file.exists()){
            file.delete();
        }
        FileHelper.creatDirs(file.getParent());
        BufferedWriter br = null;
        // Set only after every entry is written and flushed. An IOException leaves it false, so
        // the rename is skipped and the previous index.dir stays in place.
        boolean written = false;
        try {
            br = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), "utf-8"));
            Gson gson = new Gson();
            for(Chapter dirInfo : list){
            	// The one-Chapter-per-line JSON that loadDirFromLocalCache reads back.
            	br.write(gson.toJson(dirInfo));
            	br.newLine();
            }
            br.flush();
            written = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Renames only if the temp file was written completely.
        if(written && file.exists()){
            FileHelper.renameFile(cachedir + "_t", cachedir);        
        }
    }
    
    /**
     * true - 需要把目录信息缓存起来，false-不需要。
     */
    public abstract boolean needCacheDir();
    
	// 获取章节 cache
    protected String getCacheFilePath(BaseBook baseBook, String chapterId) {
        // A chapter file lives beside index.dir, named by the formatted chapterId, for example
        // CACHE_PATH/__9/abc/ plus the chapter id.
        return PathUtil.CACHE_PATH + "/__" + type + "/"
                + PathUtil.formatStringForPath(getBookId(baseBook)) + "/"
                + PathUtil.formatStringForPath(chapterId);
    }
    
    public void initBasePath(){
    	// Creates only the type-level folder; per-book folders are made when files are written.
    	FileHelper.creatDirs(PathUtil.CACHE_PATH
    	    		 + "/__"
    	    		 + type
    	    		 + "/");    	
    }
    
    public void saveCache(BaseBook bookImp, String dirId, String content)
            throws UIException, IOException {
        // Content is paragraph-formatted before convertCacheFileFormat stores it at the chapter's
        // path.
        String formatStr = ContentUtils.formatParagraph(content);
        String cacheFile = getCacheFilePath(bookImp, dirId);
        BookContentFetcherCollection.convertCacheFileFormat(formatStr, cacheFile);
    }

    public abstract void getChapterContentFromNetAndSaveSync(BaseBook baseBook,
            String link) throws FileNotFoundException, UIException,
            ChapterContentSyncException, BookOffLineException;

    public String getBookId(BaseBook bookImp) {
        // Removes every occurrence of type + "__", not only a leading one. Then, while the result
        // starts with "//", every "//" becomes "/". For example, type 2 and "2__//x//y" give
        // "/x/y". A null or empty id returns null.
        String pid = bookImp.id;
        if (TextUtils.isEmpty(pid)) {
            return null;
        }
        pid = pid.replace(type + "__", "");
        while (pid.startsWith("//")) {
            pid = pid.replace("//", "/");
        }
        return pid;
    }
    
    /**
     * Same rules as the BaseBook overload, applied to a raw id string.
     */
    public String getBookId(String bookId){
        if(TextUtils.isEmpty(bookId)){
            return null;
        }
        bookId = bookId.replace(type + "__", "");
        while(bookId.startsWith("//")){
        	bookId = bookId.replace("//", "/");
        }
        return bookId;
    }

    public int getType() {
    	return type;
    }

    /**
     * Returning false makes parseChapter throw ChapterContentSyncException. An implementation may
     * also throw BookOffLineException itself.
     */
    protected abstract boolean preParseChapterContent(String link,
            Document doc) throws BookOffLineException;
    
    protected String parseChapter(String link, String chapterId, String chapterContent)
            throws UIException, ChapterContentSyncException, BookOffLineException {
        if (TextUtils.isEmpty(chapterContent)) {
            throw new UIException(XApp.getInstance()
                    .getResources().getString(R.string.txt_data_format_error));
        }
        Document doc = Jsoup.parse(chapterContent);
        if (doc == null) {
            throw new UIException(XApp.getInstance()
                    .getResources().getString(R.string.txt_data_format_error));
        }

        if (!preParseChapterContent(link, doc)) {
            throw new ChapterContentSyncException(XApp.getInstance()
                    .getResources()
                    .getString(R.string.ft_hint_get_chapter_content_err));
        }

        // The parser for this type supplies divkey, the CSS selector of the text block, and
        // replaceKey, literal strings removed from that block's HTML.
        BookModelParser parser = XApp.getInstance()
                .getParserModel().getParserByType(type);
        List<String> replacekeyList = parser.replaceKey;
        Elements bookContext = doc.select(parser.divkey);
        String html = bookContext.html();

        for (String str : replacekeyList) {
            html = html.replace(str, "");
        }

        // Paragraph tags become line breaks: "<p>a</p><p>b<br>c</p>" turns into "a\nb\nc\n". Other
        // tags remain.
        html = html.replaceAll("<p>", "");
        html = html.replaceAll("<br>", "\n");
        html = html.replaceAll("</p>", "\n");

        // Empty here means the selector matched nothing, or only text that the removals stripped
        // away.
        if (TextUtils.isEmpty(html)) {
            throw new ChapterContentSyncException(XApp.getInstance()
                    .getResources()
                    .getString(R.string.ft_hint_get_chapter_content_err));
        }

        return ContentUtils.formatParagraph(html);
    }

    public static String formatBrief(String briefHtml) {
        // Returned when the input is null or empty.
        String defaultBrief = "大神之作、精彩内容"; 
        if(TextUtils.isEmpty(briefHtml)){
            return defaultBrief;
        }
        // Each marker in turn cuts the text down to what follows its last occurrence, so later
        // markers act only on what earlier cuts left. For example, "X【简介】Y" becomes "Y" at this
        // step, and the plain "简介" check below then finds nothing.
        String key = "【简介】";
        int index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            briefHtml = briefHtml.substring(index + key.length());
        }
    	
        key = "内容简介：";
        index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            briefHtml = briefHtml.substring(index + key.length());
        }
        
        key = "简介：";
        index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            briefHtml = briefHtml.substring(index + key.length());
        }
        
        key = "简介";
        index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            briefHtml = briefHtml.substring(index + key.length());
        }
        
        key = "文案：";
        index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            briefHtml = briefHtml.substring(index + key.length());
        }
        
        key = "文案";
        index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            briefHtml = briefHtml.substring(index + key.length());
        }
      
        key = "【文案】";
        index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            briefHtml = briefHtml.substring(index + key.length());
        }
        
        key = "文案一";
        index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            briefHtml = briefHtml.substring(index + key.length());
        }
        
        key = "文案一";
        index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            briefHtml = briefHtml.substring(index + key.length());
        }
        
        key = "【文案1";
        index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            // This cut also skips one character past the marker.
            briefHtml = briefHtml.substring(index + key.length() + 1);
        }
        
        key = "【文案2】";
        index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            briefHtml = briefHtml.substring(index + key.length());
        }
        
        key = "内容介绍";
        index = briefHtml.lastIndexOf(key);
        if(index >= 0){
            briefHtml = briefHtml.substring(index + key.length());
        }
        
        // Normalizes line breaks: <br /> and <br/>, runs of carriage returns, tabs and runs of
        // form feeds become newlines, and runs of newlines collapse to one. The last pattern
        // removes two newlines that have only whitespace between them, which joins the surrounding
        // lines.
        briefHtml = briefHtml.replaceAll("<br />", "\n");
        briefHtml = briefHtml.replaceAll("<br/>", "\n");
        briefHtml = briefHtml.replaceAll("\r+", "\n");
        briefHtml = briefHtml.replaceAll("\t", "\n");
        briefHtml = briefHtml.replaceAll("\n+", "\n");
        briefHtml = briefHtml.replaceAll("\f+", "\n");
        briefHtml = briefHtml.replaceAll(" \u3000\u3000", "  ");
        briefHtml = briefHtml.replaceAll("\n\\s*\n", "");
        // A fixed set of words is deleted wherever it appears, including inside longer text.
        briefHtml = briefHtml.replaceAll("潇湘", "");
        briefHtml = briefHtml.replaceAll("晋江", "");
        briefHtml = briefHtml.replaceAll("连城", "");
        briefHtml = briefHtml.replaceAll("VIP", "");
        briefHtml = briefHtml.replaceAll("起点", "");
        briefHtml = briefHtml.replaceAll("阅文", "");
        briefHtml = briefHtml.replaceAll("17k", "");
        briefHtml = briefHtml.replaceAll("悠空网", "");
        briefHtml = briefHtml.replaceAll("女生网", "");
        return briefHtml;
    }
}
