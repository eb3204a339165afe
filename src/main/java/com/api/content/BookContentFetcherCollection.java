/*
 * Keeps one registry that maps a numeric source type to the content fetcher for that book site,
 * and routes each book-level request to a fetcher by reading the numeric prefix before "__" in a
 * book id. Init must run first: it builds the singleton and registers the fetchers, and the static
 * lookups use the singleton without a null check. Chapter caching, cache paths and metadata checks
 * go to the chosen fetcher. Category names, category lists with icons and table names are resolved
 * here from fixed per-source tables. Destroy clears the registry and drops the singleton.
 */
package com.api.content;

import android.text.TextUtils;

import com.api.bb.WebSiteInfo;
import com.api.bb.WMCategory;
import com.api.content.blnovel.BLNovelBookContentFetcher;
import com.api.content.blwenku.BLWenkuBookContentFetcher;
import com.api.content.bxg.BXGBookContentFetcher;
import com.api.content.d1d.Du1DuBookContentFetcher;
import com.api.content.d1dla.Du1DuLaBookContentFetcher;
import com.api.content.ewenxue.EWenxueBookContentFetcher;
import com.api.content.fanfan.FFBookContentFetcher;
import com.api.content.jj.JJBookContentFetcher;
import com.api.content.qiushu.QiushuBookContentFetcher;
import com.api.content.yushuwu.YuShuWuBookContentFetcher;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.UIException;
import com.brimeto.base.rank.BaseBook;
import com.braletor.read.R;
import com.braletor.ui.XApp;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BookContentFetcherCollection {
	/**
	 * Set by Init and cleared by Destroy; the static lookups dereference it, so calling them
	 * before Init or after Destroy throws NullPointerException.
	 */
	private static BookContentFetcherCollection mInstance;
	/**
	 * The position of a name in each category list is the category id that source uses, so
	 * getCategoryNameByCategoryId and getCategoryListByWebSiteType read names by index; reordering
	 * entries changes which name an existing id resolves to.
	 */
	public static final List<String> BXG_SRC_CateogryIds = Arrays.asList("都市言情", "耽美同人", "武侠修真", "玄幻奇幻", "穿越架空", "科幻竞技", "鬼话悬疑", "军事历史", "文学名著", "人物传记", "官场商战", "乡土风情");
	public static final List<String> Du1Du_SRC_CateogryIds = Arrays.asList("玄幻小说", "奇幻小说", "修真小说", "都市小说", "言情小说", "历史小说", "同人小说", "武侠小说", "科幻小说", "游戏小说", "军事小说", "竞技小说", "灵异小说", "商战小说", "校园小说", "官场小说", "职场小说","其他小说");
	public static final List<String> JJ_SRC_CateogryIds = Arrays.asList("穿越小说","重生小说","历史架空","总裁豪门","言情小说","武侠仙侠","同人小说","网游小说","耽美小说","玄幻小说","历史军事","惊悚悬疑","都市娱乐");
	/**
	 * Icons match JJ_SRC_CateogryIds by index; both lists hold thirteen entries, so every JJ
	 * category gets its own icon.
	 */
	public static final List<Integer> JJ_SRC_CategorId_Icons = Arrays.asList(R.drawable.jj_001, R.drawable.jj_002, R.drawable.jj_003, R.drawable.jj_004, R.drawable.jj_005, R.drawable.jj_006, R.drawable.jj_007, R.drawable.jj_008, R.drawable.jj_009, R.drawable.jj_010, R.drawable.jj_011, R.drawable.jj_012, R.drawable.jj_013);
	public static final List<String> FF_SRC_CateogryIds = Arrays.asList("都市言情", "玄幻魔法", "武侠修真", "穿越架空", "科幻竞技", "军事历史", "鬼话悬疑", "文学名著", "耽美同人", "官场商战", "乡土风情", "总排行榜");
	public static final List<String> blwenku_SRC_CateogryIds = Arrays.asList("现代都市", "古代架空", "穿越重生", "玄幻灵异", "推理悬疑", "网游竞技", "BL同人", "GL百合");
	/**
	 * Matches blwenku_SRC_CateogryIds by index; getCategoryListByWebSiteType reads this list with
	 * the name index and no size check, so both lists must keep the same length (eight each now).
	 */
	public static final List<Integer> blwenku_SRC_CategorId_Icons = Arrays.asList(R.drawable.ic_bl_cateogry_yanqing, R.drawable.ic_bl_cateogry_gdjk,R.drawable.ic_bl_cateogry_cycs, R.drawable.ic_bl_cateogry_lingyi,R.drawable.ic_bl_cateogry_tlxy, R.drawable.ic_bl_cateogry_wyjj, R.drawable.ic_bl_cateogry_bl,  R.drawable.ic_bl_cateogry_gl);
	/**
	 * getCategoryNameByCategoryId reads this list for both source 16 and source 18.
	 */
	public static final List<String> blnovel_SRC_CateogryIds = Arrays.asList("现代都市", "古代架空", "穿越重生", "玄幻灵异", "推理悬疑", "网游竞技", "BL同人", "GL百合");
	public static final List<String> EWenxue_SRC_CateogryIds = Arrays.asList("玄幻", "奇幻", "仙侠", "武侠", "历史", "言情", "都市", "军事", "竞技", "游戏", "灵异", "科幻","女性","其他");
	public static final List<String> XBXWX8_SRC_CateogryIds = Arrays.asList("玄幻", "奇幻", "修真", "都市", "言情", "历史", "同人", "武侠", "科幻", "游戏", "军事", "竞技", "灵异", "其他");
	public static final List<String> YQK_SRC_CateogryIds = Arrays.asList("悬疑惊悚","科幻未来","历史架空","唯美同人","影视同人","耽美BL","中短篇","最新畅销","恐怖悬疑","职场励志","官场风云","东方玄幻","跨国情缘","灵异悬疑","网配快穿","谍战特工","青青校园","网游竞技","武侠仙侠","西方奇幻","职场丽人","青春校园","经商种田","武侠同人","都市言情","异界魔法","诗词散文","玄幻仙侠","幻想言情","总裁豪门","女尊王朝","异界大陆","都市小说","影视原著");
	public static final List<String> du1duLa_SRC_CateogryIds = Arrays.asList("言情", "都市", "女性", "灵异","游戏","奇幻", "玄幻", "仙侠", "竞技","武侠", "历史","军事", "科幻", "其他");
	/**
	 * Thirteen icons against fourteen names in du1duLa_SRC_CateogryIds, so the last name, "其他", is
	 * listed without an icon (-1).
	 */
	public static final List<Integer> du1duLa_SRC_CateogryIds_icons = Arrays.asList(R.drawable.jj_001, R.drawable.jj_002, R.drawable.jj_003, R.drawable.jj_013, R.drawable.jj_005, R.drawable.jj_006, R.drawable.jj_007, R.drawable.jj_008, R.drawable.jj_009, R.drawable.jj_010, R.drawable.jj_011, R.drawable.jj_012, R.drawable.jj_004);
	public static final List<String> ysw_SRC_CateogryIds = Arrays.asList("耽美", "百合", "玄幻", "修真", "言情", "高辣文", "腹黑小说", "种田文", "高干文", "网游");
	private BookContentFetcherCollection() {
		// A LinkedHashMap keeps the fetchers in registration order; the map starts empty and only
		// registerAllModules fills it.
		moduleMap = new LinkedHashMap<Integer, BaseBookContentFetcher>();
	}
	/**
	 * 各内容源模块容器
	 */
	private Map<Integer, BaseBookContentFetcher> moduleMap;
	/**
	 * 注册各个模块
	 */
	private void registerAllModules(){
		// Keys are the source types that appear as the "N__" prefix of a book id; a type with no
		// entry here makes getFetcher return null.
		moduleMap.put(4, new BXGBookContentFetcher());
		moduleMap.put(3, new Du1DuBookContentFetcher());
		moduleMap.put(5, new FFBookContentFetcher());
		moduleMap.put(7, new EWenxueBookContentFetcher());
		moduleMap.put(9,new JJBookContentFetcher());
		moduleMap.put(19,new QiushuBookContentFetcher());
		moduleMap.put(21, new Du1DuLaBookContentFetcher());
		moduleMap.put(17, new YuShuWuBookContentFetcher());
		moduleMap.put(18, new BLWenkuBookContentFetcher());
		moduleMap.put(16, new BLNovelBookContentFetcher());

	}

	/**
	 * Synchronized, and a second call while the instance exists does nothing, so the fetchers are
	 * registered once.
	 */
	public static synchronized void Init(){
		if(mInstance==null){
			mInstance=new BookContentFetcherCollection();
			mInstance.registerAllModules();
		}
	}
	
	/**
	 * Works on fresh fetcher instances, not on the registered ones, so it does not need Init to
	 * have run.
	 */
	public static void initPath(){
		new BXGBookContentFetcher().initBasePath();
		new Du1DuBookContentFetcher().initBasePath();
		new FFBookContentFetcher().initBasePath();
		new EWenxueBookContentFetcher().initBasePath();
		new JJBookContentFetcher().initBasePath();
		new YuShuWuBookContentFetcher().initBasePath();
		new BLNovelBookContentFetcher().initBasePath();
		new BLWenkuBookContentFetcher().initBasePath();
		new Du1DuLaBookContentFetcher().initBasePath();
	}


	/**
	 * There is no null check, so calling this twice, or before Init, throws NullPointerException.
	 */
	public static synchronized void Destroy(){
		mInstance.moduleMap.clear();
		mInstance=null;
	}
	
	/**
	 * Returns null for a source type with no registered fetcher.
	 */
	private synchronized BaseBookContentFetcher getFetcher(int srcType){
		return moduleMap.get(srcType);
	}

	//书籍id以"来源类型__"开头，未匹配时默认使用来源4
	public static BaseBookContentFetcher getContentFetcherByBookId(String bookId){
		// A null or empty id yields null rather than the default fetcher.
		if(TextUtils.isEmpty(bookId)) return null;
		// Each prefix includes the "__" separator, so "19__x" does not match "9__", and "1__x"
		// matches none of these; ids with no matched prefix fall through to source 4.
		if(bookId.startsWith("4__"))
			return mInstance.getFetcher(4);
		if(bookId.startsWith("3__"))
			return mInstance.getFetcher(3);
		if(bookId.startsWith("5__"))
			return mInstance.getFetcher(5);
		// Keys 6 and 8 are not added by registerAllModules, so ids with these prefixes get null.
		if(bookId.startsWith("6__"))
			return mInstance.getFetcher(6);
		if(bookId.startsWith("7__"))
			return mInstance.getFetcher(7);
		if(bookId.startsWith("8__"))
			return mInstance.getFetcher(8);
		if(bookId.startsWith("9__"))
			return mInstance.getFetcher(9);
		if(bookId.startsWith("19__"))
			return mInstance.getFetcher(19);
		if(bookId.startsWith("21__"))
			return mInstance.getFetcher(21);
		if (bookId.startsWith("17__")) {
			return mInstance.getFetcher(17);
		}
		if (bookId.startsWith("16__")) {
			return mInstance.getFetcher(16);
		}
		if (bookId.startsWith("18__")) {
			return mInstance.getFetcher(18);
		}
		// For example, "abc" and "22__x" both resolve to the source 4 fetcher.
		return mInstance.getFetcher(4);
	}
	public static BaseBookContentFetcher getContentFetcher(String bookId){
		return getContentFetcherByBookId(bookId);
	}
	public static BaseBookContentFetcher getContentFetcher(BaseBook mBook){
		// mBook must not be null; its id decides the source.
		return getContentFetcherByBookId(mBook.id);
	}
	
	public static String getChapterLocalCachePath(BaseBook mBook, String chapterId){
		BaseBookContentFetcher bcf = getContentFetcherByBookId(mBook.id);
		// Null when the id is empty, or when its prefix maps to an unregistered source type.
		return bcf != null ? bcf.getCacheFilePath(mBook, chapterId) : null;
	}
	
	/**
	 * 是否已经缓存了
	 */
	public static synchronized boolean hasCached(BaseBook mBook, String chapterId){
		// The cache file counts as present only when it is longer than one byte, so an empty or
		// one-byte file is treated as not cached and will be fetched again.
		File f = new File(getChapterLocalCachePath(mBook, chapterId));
		return f.exists() && f.length() > 1;
	}
	
	public static void getChapterContentFromNetSync(BaseBook mBook, String chapterId) throws UIException, FileNotFoundException, ChapterContentSyncException, BookOffLineException{
		//未缓存但有内置章节时，先把内置章节拷贝到本地缓存
		if (!hasCached(mBook, chapterId) && XApp.getInstance().hasBuiltInChapter(mBook, chapterId)) {
			XApp.getInstance().copyAssetChapterContentToLocalCaceh(mBook, chapterId);
		}
		if(hasCached(mBook, chapterId)) return;
		BaseBookContentFetcher bcf = getContentFetcher(mBook);
		if(bcf != null){
			// Blocks the calling thread until the fetcher has downloaded and saved the chapter;
			// exceptions from the fetcher pass to the caller.
			bcf.getChapterContentFromNetAndSaveSync(mBook, chapterId);
			System.gc();
		}
	}
	//每个字符按低字节在前、高字节在后写入
	public static boolean convertCacheFileFormat(String content, String dest_cachePath) throws IOException{
		File f = new File(dest_cachePath);
		// Creates missing parent directories so the FileOutputStream can open the file.
		f.getParentFile().mkdirs();
			// An exception while opening the stream leaves the method; once the stream is open,
			// the finally block closes it even if a write fails.
			DataOutputStream output = new DataOutputStream(new FileOutputStream(dest_cachePath));
			try {
				for (int j = 0; j < content.length(); ++j) {
					char cc = content.charAt(j);
					output.write((byte) ((cc) &0xFF));
					output.write((byte) ((cc>>8) &0xFF));
				}
			} finally {
				// Errors from flush or close are ignored, and the method still returns true if the
				// writes succeeded.
				try {
					output.flush();
					output.close();
				} catch(Exception e){
				}
			}
		return true;
	}
	
	public static String getCacheRootPath(BaseBook mBook){
		BaseBookContentFetcher bcf = getContentFetcher(mBook);
		return bcf != null ? bcf.getCacheRootPath(mBook) : null;
	}
	
	/**
	 * 根据书籍的来源id 和对应内容源提供的 分类号 获取分类名
	 */
	public static String getCategoryNameByCategoryId(int srcId, int categoryId){
		// Default name, returned for an unknown srcId and for a source 6 id outside 0 to 13.
		String categoryName="都市言情";
		switch(srcId)
		{
		case 4:
			// An out-of-range id falls back to the first entry: source 4 has twelve names, so id
			// 12 or -1 becomes 0 and yields "都市言情".
			if(categoryId>=BXG_SRC_CateogryIds.size() || categoryId<0)
				categoryId=0;
			categoryName=BXG_SRC_CateogryIds.get(categoryId);
			break;
		case 3:
			if(categoryId>=Du1Du_SRC_CateogryIds.size() || categoryId<0)
				categoryId=0;
			categoryName=Du1Du_SRC_CateogryIds.get(categoryId);
			break;
		case 5:
			if(categoryId>=FF_SRC_CateogryIds.size() || categoryId<0)
				categoryId=0;
			categoryName=FF_SRC_CateogryIds.get(categoryId);
			break;
		// Source 6 has no list; a nested switch maps ids 0 to 13, and any other id keeps the
		// default name.
		case 6:switch (categoryId) {
			case 0:
				categoryName = "玄幻小说";
				break;
			case 1:
				categoryName = "奇幻小说";
				break;
			case 2:
				categoryName = "修真小说";
				break;
			case 3:
				categoryName = "都市小说";
				break;
			case 4:
				categoryName = "言情小说";
				break;
			case 5:
				categoryName = "历史小说";
				break;
			case 6:
				categoryName = "同人小说";
				break;
			case 7:
				categoryName = "武侠小说";
				break;
			case 8:
				categoryName = "科幻小说";
				break;
			case 9:
				categoryName = "游戏小说";
				break;
			case 10:
				categoryName = "军事小说";
				break;
			case 11:
				categoryName = "竞技小说";
				break;
			case 12:
				categoryName = "灵异小说";
				break;
			case 13:
				categoryName = "其他小说";
				break;
		}
		break;
		case 7:
			if(categoryId>=EWenxue_SRC_CateogryIds.size() || categoryId<0)
				categoryId=0;
			categoryName=EWenxue_SRC_CateogryIds.get(categoryId);
			break;
		case 9:
			if(categoryId>=JJ_SRC_CateogryIds.size() || categoryId<0)
				categoryId=0;
			categoryName=JJ_SRC_CateogryIds.get(categoryId);
			break;
		case 21:
			if(categoryId>=du1duLa_SRC_CateogryIds.size() || categoryId<0)
				categoryId=0;
			categoryName=du1duLa_SRC_CateogryIds.get(categoryId);
			break;
		case  17:
			if(categoryId>=ysw_SRC_CateogryIds.size() || categoryId<0)
				categoryId=0;
			categoryName=ysw_SRC_CateogryIds.get(categoryId);
			break;

		// No break here: source 16 falls through to source 18, and both read the blnovel list.
		case  16:

		case  18:
			if(categoryId>=blnovel_SRC_CateogryIds.size() || categoryId<0)
				categoryId=0;
			categoryName=blnovel_SRC_CateogryIds.get(categoryId);
			break;
		}
		
		return categoryName;
	}

	public static int getBookSrcTypeFromBookId(String bookId){
		int bookSrcType = -1;
		try {
			// Parses the text before the first "__", so "19__abc" gives 19. A missing separator
			// (indexOf returns -1 and substring throws), a non-numeric or empty prefix, or a null
			// id all end in the catch and return -1.
			bookSrcType = Integer.parseInt(bookId.substring(0, bookId.indexOf("__")));
		} catch (Exception e) {
			e.printStackTrace();
			bookSrcType = -1;
		}
		return bookSrcType;
	}
	
	public static boolean checkBookMetaValided(BaseBook mBook){
		BaseBookContentFetcher bcf = getContentFetcher(mBook);
		// False when no fetcher is found for the book id.
		return bcf != null ? bcf.checkBookMetaDataValided(mBook) : false;
	}

	public static String getBookId(String bookUrl){
		// The URL is matched by the same "N__" prefix rules as a book id, so a non-empty URL with
		// no such prefix is handled by the source 4 fetcher.
		BaseBookContentFetcher bcf = getContentFetcher(bookUrl);
		return bcf != null ? bcf.getBookId(bookUrl) : null;
	}
	/**
	 * 根据网站的类型 返回对应的分类列表
	 */
	public static List<WMCategory> getCategoryListByWebSiteType(int webSiteType){
		List<WMCategory> categoryList = new ArrayList<WMCategory>();
		if (webSiteType == WebSiteInfo.webSite_girl) {
			// iconCount is the smaller of the two sizes. Names up to that count get their icon by
			// index, and the second loop gives any remaining names -1, because their index is at
			// or past the end of the icon list. Here there are 13 icons and 14 names, so index 13
			// gets -1.
			int iconCount =du1duLa_SRC_CateogryIds_icons.size() > du1duLa_SRC_CateogryIds.size() ? du1duLa_SRC_CateogryIds.size():du1duLa_SRC_CateogryIds_icons.size();
			for (int i = 0; i < iconCount; i++) {
				WMCategory category = new WMCategory(BookSource.BOOK_SRC_du1dula, i, du1duLa_SRC_CateogryIds.get(i), du1duLa_SRC_CateogryIds_icons.get(i));
				categoryList.add(category);
			}
			for(int i = iconCount; i < du1duLa_SRC_CateogryIds.size(); i++){
				WMCategory category = new WMCategory(BookSource.BOOK_SRC_du1dula, i, du1duLa_SRC_CateogryIds.get(i), i < du1duLa_SRC_CateogryIds_icons.size() ? du1duLa_SRC_CateogryIds_icons.get(i) : -1);
				categoryList.add(category);
			}
		} else if (webSiteType == WebSiteInfo.webSite_girl_jj) {
			int iconCount = JJ_SRC_CategorId_Icons.size() > JJ_SRC_CateogryIds.size() ? JJ_SRC_CateogryIds.size():JJ_SRC_CategorId_Icons.size();
			for (int i = 0; i < iconCount; i++) {
				WMCategory category = new WMCategory(BookSource.BOOK_SRC_JJ, i, JJ_SRC_CateogryIds.get(i), JJ_SRC_CategorId_Icons.get(i));
				categoryList.add(category);
			}
			for(int i = iconCount; i < JJ_SRC_CateogryIds.size(); i++){
				WMCategory category = new WMCategory(BookSource.BOOK_SRC_JJ, i, JJ_SRC_CateogryIds.get(i), i < JJ_SRC_CategorId_Icons.size() ? JJ_SRC_CategorId_Icons.get(i) : -1);
				categoryList.add(category);
			}
		}else if(webSiteType == WebSiteInfo.webSite_bl){
			for (int i = 0; i < blwenku_SRC_CateogryIds.size(); i++) {
				WMCategory category = new WMCategory(BookSource.BOOK_SRC_blwenku, i, blwenku_SRC_CateogryIds.get(i), blwenku_SRC_CategorId_Icons.get(i));
				categoryList.add(category);
			}
		} else if(webSiteType == WebSiteInfo.webSite_cool_bxg){
			// Sources 4 and 5 have no icon lists, so every one of their categories gets -1.
			for (int i = 0; i < BXG_SRC_CateogryIds.size(); i++) {
				WMCategory category = new WMCategory(BookSource.BOOK_SRC_bixiange, i, BXG_SRC_CateogryIds.get(i), -1);
				categoryList.add(category);
			}

		} else if(webSiteType == WebSiteInfo.webSite_cool_ff){
			for (int i = 0; i < FF_SRC_CateogryIds.size(); i++) {
				WMCategory category = new WMCategory(BookSource.BOOK_SRC_fanfanxiaoshuo, i, FF_SRC_CateogryIds.get(i), -1);
				categoryList.add(category);
			}
		}
		// An unmatched webSiteType returns an empty list, never null.
		return categoryList;
	}

	public static String getBBookNameBySourceType(int sourceType) {
		// Any source type without a case below maps to "BBNovel".
		String tableName = "BBNovel";
		switch (sourceType) {
			case 4:
				tableName = "B_BXGBook";
				break;
			case 3:
				tableName = "B_D1DBook";
				break;
			case 21:
				tableName = "B_D1DLaBook";
				break;
			case 9:
				tableName = "B_JJBook";
				break;
			case 5:
				tableName = "B_FFBook";
				break;
			case 7:
				tableName = "B_EWXBook";
				break;
			case 19:
				tableName = "B_QSBook";
				break;
			case 17:
				tableName = "B_YSWBook";
				break;
			case 16:
				tableName = "B_BLNovelBook";
				break;
			case 18:
				tableName = "B_18Book";
				break;
		}
		return tableName;
	}

	public static String getTableName(int sourceType) {
		// Sources without a case here, including 4 and 5, map to "BBNovel".
		String tableName = "BBNovel";
		switch (sourceType) {
			case 17:
				tableName = "YSWBook";
				break;
			case 19:
				tableName = "QSBook";
				break;
			case 16:
				tableName = "BLNovelBook";
				break;
			case 21:
				tableName = "D1DLaBook";
				break;
			case 3:
				tableName = "D1DBook";
				break;
			case 7:
				tableName = "EWXBook";
				break;
			case 9:
				tableName = "B_JJBook";
				break;
			case 18:
				tableName = "BLWKBook";
				break;
		}
		return tableName;
	}
}
