/*
 * A single shared ORMLite helper that owns the app's local SQLite tables: favourite books, read
 * records, bookmarks, downloaded books, cached novels, favourite tales, tale history and client
 * user data. Callers get the instance from getHelper, then either take a lazily created Dao or
 * call a wrapper. Every wrapper catches SQLException and prints it, so a failure shows up as null,
 * false, an empty list or no change. onCreate and onUpgrade build and migrate the schema. update()
 * copies rows from the older V1 tables into the current ones and drops the old tables only when
 * all three copies succeed.
 */
package com.braletor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.api.bb.BBNovel;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.client.ClientUserData;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.brimeto.base.rank.BaseBook;
import com.braletor.base.model.BookMarkInfo;
import com.braletor.bean.BBTale;
import com.braletor.bean.BBTaleRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XWorksDBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DB_NAME = "xworksft.db";
	/**
	 * Raising this makes the platform call onUpgrade with the stored version as oldVersion, so
	 * each new version needs its own case in that switch.
	 */
	private static final int DB_VERSION = 7;

	/**
	 * One helper per process, created on first use and then reused for the life of the process.
	 */
	private static XWorksDBHelper mHelper;

	private Dao<BBNovel,String> mCacheBooksDao;
	
	private Dao<BBTale, String> mFavTalesDao;
	private Dao<BBTaleRecord,String> mTalesHistoryDao;
	private Dao<XWorkFavBook,String> mFavReadingDao;
	private Dao<BookMarkInfo, Long> markInfoStringDao;
	private Dao<XNovelReadRecord,String> mReadedDao;
	private Dao<BaseBook,String> mDownloadingBookDao;
	private Dao<ClientUserData,Integer> mLogDao;
	/**
	 * Guards lazy Dao creation and most reads and writes. It is a different monitor from the one
	 * that synchronized instance methods use, so clearFavList and syncFavBook take both.
	 */
	private Object mLock = new Object();

	/**
	 * Synchronized so that concurrent first calls still create only one helper; the Context passed
	 * on any later call is ignored.
	 */
	public static synchronized XWorksDBHelper getHelper(Context context) {
		if (mHelper == null) {
			mHelper = new XWorksDBHelper(context);
		}
		return mHelper;
	}

	private XWorksDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, BBTale.class);
			TableUtils.createTableIfNotExists(connectionSource, BBTaleRecord.class);
			TableUtils.createTableIfNotExists(connectionSource, XWorkFavBook.class);
			TableUtils.createTableIfNotExists(connectionSource, BookMarkInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, XNovelReadRecord.class);
			TableUtils.createTableIfNotExists(connectionSource, BaseBook.class);
			TableUtils.createTableIfNotExists(connectionSource, BBNovel.class);
			
			TableUtils.createTableIfNotExists(connectionSource, ClientUserData.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the migration steps from oldVersion upward by falling through the cases. For example,
	 * oldVersion 4 adds four columns, then adds srcType, then creates ClientUserData and breaks.
	 * Versions 1 and 7, or any other unlisted value, hit default and change nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database,
						  ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// each case falls through to the later migration steps
		switch (oldVersion) {
		case 2:
		case 3:
			// Each step has its own try, so a failed step does not stop the later steps.
			try{
				TableUtils.createTableIfNotExists(connectionSource, BBNovel.class);
			}catch(SQLException e){
				e.printStackTrace();
			}
		case 4:
			try{
				// These four ALTERs share one try, so if one fails (for example because the column
				// already exists), the ALTERs after it in this block are skipped.
				database.execSQL("ALTER TABLE tts_favreads ADD mNewChapterCnt INTEGER");
				database.execSQL("ALTER TABLE tts_favreads ADD isFinished INTEGER");
				database.execSQL("ALTER TABLE wm_book_cache ADD newChapterCount INTEGER");
				database.execSQL("ALTER TABLE wm_book_cache ADD lastCacheTime INTEGER");
			}catch(Exception e){
				e.printStackTrace();
			}
		case 5:
			try{
				// Any failure here is swallowed without being printed.
				database.execSQL("ALTER TABLE tts_c1_dbooks ADD srcType INTEGER");
			}catch(Exception e){
			}
		case 6:
			try {
				TableUtils.createTableIfNotExists(connectionSource, ClientUserData.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The null check runs outside the lock, so two threads may both call getDao; the lock only
	 * serializes the assignment. If getDao fails, null is returned and the next call tries again.
	 */
	public Dao<XNovelReadRecord, String> getReadedDao() {
		if (this.mReadedDao == null) {
			try {
				synchronized(mLock){
					this.mReadedDao = getDao(XNovelReadRecord.class);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return this.mReadedDao;
	}

	/**
	 * Looks the book up by primary key; returns null both when no row matches and when the query
	 * throws.
	 */
	public XWorkFavBook getFavBookByBookId(String bookId){
		Dao<XWorkFavBook,String> dao = getFavReadingDao();
		try {
			XWorkFavBook book = dao.queryForId(bookId);
			if(book != null){
				return book;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public XNovelReadRecord getReadRecord(String bookId){
		Dao<XNovelReadRecord,String> dao = getReadedDao();
		try {
			XNovelReadRecord book = dao.queryForId(bookId);
			if(book != null){
				return book;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Matches on the mBookId column rather than by id. It inserts when there is no match;
	 * otherwise update overwrites the row that has the passed book's id with all of its fields.
	 * Unlike most writes here, it does not take mLock.
	 */
	public void createOrUpdateFavReadBook(XWorkFavBook book){
		Dao<XWorkFavBook, String> favReadingDao = getFavReadingDao();
		Map<String,Object> where = new HashMap<String, Object>();
		where.put("mBookId", book.getBookId());
		try {
			List<XWorkFavBook> list = favReadingDao.queryForFieldValues(where);
			if(list == null || list.isEmpty()){
				favReadingDao.createIfNotExists(book);
			}else{
				XWorkFavBook item = list.get(0);
				if(item != null){
					favReadingDao.update(book);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void createOrUpdateReadRecord(XNovelReadRecord record){
		Dao<XNovelReadRecord, String> readedDao = getReadedDao();
		
		try {

			// Whether record.bookId already exists decides between update and insert.
			boolean exist = readedDao.idExists(record.bookId);
			if(exist){
				readedDao.update(record);
			}else{
				readedDao.createIfNotExists(record);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Dao<XWorkFavBook, String> getFavReadingDao() {
		if (this.mFavReadingDao == null) {
			try {
				synchronized(mLock){
					this.mFavReadingDao = getDao(XWorkFavBook.class);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return this.mFavReadingDao;
	}

	public Dao<BookMarkInfo, Long> getBookmarkDao() {
		if (this.markInfoStringDao == null) {
			try {
				synchronized(mLock){
					this.markInfoStringDao = getDao(BookMarkInfo.class);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return this.markInfoStringDao;
	}

	/**
	 * Loads every row first and then deletes that list in one call; an empty table gives an empty
	 * list.
	 */
	public void clearFavReadings() {
		Dao<XWorkFavBook, String> readingDao = getFavReadingDao();
		try {
			readingDao.delete(loadAllFavReadings());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new list that holds the query result. On failure the list is empty, so callers
	 * cannot tell an error from an empty table.
	 */
	public List<XWorkFavBook> loadAllFavReadings() {
		Dao<XWorkFavBook, String> readingDao = getFavReadingDao();
		List<XWorkFavBook> books = new ArrayList<XWorkFavBook>();
		synchronized(mLock){
			try {
				List<XWorkFavBook> volines = readingDao.queryForAll();
				books.addAll(volines);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return books;
	}

	/**
	 * Upserts each item in turn. An exception ends the loop, so the items before it stay written
	 * and the rest are skipped.
	 */
	public void insert(List<XWorkFavBook> items) {
		Dao<XWorkFavBook, String> readingDao = getFavReadingDao();
		synchronized(mLock){
			try {
				for (XWorkFavBook entity : items) {
					 readingDao.createOrUpdate(entity);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteBookById(XWorkFavBook item) {
		Dao<XWorkFavBook, String> readingDao = getFavReadingDao();
		synchronized(mLock){
			try {
				readingDao.delete(item);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empties the favourite-books table with raw SQL built from the Dao's table name; the raw Dao
	 * type drops the generics.
	 */
	public void clear() {
		Dao knowledgeEntityDao = getFavReadingDao();
		synchronized(mLock){
			try {
				knowledgeEntityDao.executeRaw("delete from "
						+ knowledgeEntityDao.getTableName());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets only the favourite, read-record and bookmark Dao fields, so their getters fetch them
	 * again after close. The other four cached Dao fields keep their values.
	 */
	@Override
	public void close() {
		super.close();
		mFavReadingDao = null;
		mReadedDao = null;
		markInfoStringDao = null;
	}

	private Dao<BaseBook, String> getDownloadBookDao() {
		if (this.mDownloadingBookDao == null) {
			try {
				synchronized(mLock){
					this.mDownloadingBookDao = getDao(BaseBook.class);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return this.mDownloadingBookDao;
	}

	public List<BaseBook> loadAllDowloadBooks() {
		Dao<BaseBook, String> downloadBookDao = getDownloadBookDao();
		List<BaseBook> books = new ArrayList<BaseBook>();
		synchronized(mLock){
			try {
				List<BaseBook> volines = downloadBookDao.queryForAll();
				books.addAll(volines);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return books;
	}

	/**
	 * A null book is ignored rather than passed to the Dao.
	 */
	public void insertDownloadBook(BaseBook book){
		if(book == null){
			return;
		}
		Dao<BaseBook, String> downloadBookDao = getDownloadBookDao();
		synchronized(mLock){
			try {
				downloadBookDao.createOrUpdate(book);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deleteDownloadBookById(String id) {
		Dao<BaseBook, String> downloadBookDao = getDownloadBookDao();
		synchronized(mLock){
			try {
				downloadBookDao.deleteById(id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void addTaleHistory(BBTaleRecord item) {
		Dao<BBTaleRecord, String> taleHistoryDao = getTaleHistoryDao();
		synchronized(mLock){
			try {
				taleHistoryDao.createOrUpdate(item);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public void addFavTale(BBTale item) {
		Dao<BBTale, String> favTaleDao = getFavTaleDao();
		synchronized(mLock){
			try {
				favTaleDao.createOrUpdate(item);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes by item.id, so only the id of the passed tale has to be set.
	 */
	public void deleteFavTale(BBTale item){
		Dao<BBTale, String> favTaleDao = getFavTaleDao();
		synchronized(mLock){
			try {
				favTaleDao.deleteById(item.id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deleteTaleHistory(BBTaleRecord item){
		Dao<BBTaleRecord, String> taleHistoryDao = getTaleHistoryDao();
		synchronized(mLock){
			try {
				taleHistoryDao.deleteById(item.id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public Dao<BBTale, String> getFavTaleDao() {
		if (this.mFavTalesDao == null) {
			try {
				synchronized(mLock){
					this.mFavTalesDao = getDao(BBTale.class);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return this.mFavTalesDao;
	}
	
	/**
	 * Returns false both when the id is absent and when the query fails.
	 */
	public boolean hasFavTale(String id){
		try {
			return getFavTaleDao().idExists(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public Dao<BBTaleRecord, String> getTaleHistoryDao() {
		if (this.mTalesHistoryDao == null) {
			try {
				synchronized(mLock){
					this.mTalesHistoryDao = getDao(BBTaleRecord.class);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return this.mTalesHistoryDao;
	}
	
	
	/**
	 * Calling getWritableDatabase first makes any pending onCreate or onUpgrade run before the
	 * copying starts. The block below makes sure the six current tables exist; it does not create
	 * BBNovel or ClientUserData.
	 */
	public void update(){
		
		SQLiteDatabase db = getWritableDatabase();
		
		try {
			TableUtils.createTableIfNotExists(connectionSource, BBTale.class);
			TableUtils.createTableIfNotExists(connectionSource, BBTaleRecord.class);
			TableUtils.createTableIfNotExists(connectionSource, XWorkFavBook.class);
			TableUtils.createTableIfNotExists(connectionSource, BookMarkInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, XNovelReadRecord.class);
			TableUtils.createTableIfNotExists(connectionSource, BaseBook.class);
		} catch (SQLException e2) {
			e2.printStackTrace();
		}
		
		// Stays true only if all three copy blocks below finish. Any failure leaves every old
		// table in place, so the old data is kept and the copy can be run again.
		boolean copied = true;
		//update bookmarks
		try{
			Dao<BookMarkInfoV1,Long> bm_Dao = getDao(BookMarkInfoV1.class);
			List<BookMarkInfoV1> items = bm_Dao.queryForAll();
			List<BookMarkInfo> newMarks = new ArrayList<BookMarkInfo>();
			Dao<BookMarkInfo, Long> newbmDao = getBookmarkDao();
			for(BookMarkInfoV1 mark : items){
				// Each V1 bookmark is converted with createNew and upserted by key, so running
				// this again updates rows instead of adding duplicates.
				newbmDao.createOrUpdate(mark.createNew());
			}
		}catch(Exception e){
			copied = false;
			e.printStackTrace();
		}
		//favbook
		try{
			Dao<XWorkFavBook,String> new_fav_dao = getFavReadingDao();
			Dao<XWorkFavBookV1,String> favDao = getDao(XWorkFavBookV1.class);
			List<XWorkFavBookV1> oldFavBooks = favDao.queryForAll();
			for(XWorkFavBookV1 oldFav : oldFavBooks){
				XWorkFavBook newFav = oldFav.createNew();
				// Logs each migrated book id at error level.
				Log.e("XDBHelper", "v1 bookID:"+newFav.getBookId());
				new_fav_dao.createOrUpdate(newFav);
			}
		}catch(Exception e){
			copied = false;
			e.printStackTrace();
		}
		//readedBook
		try{
			Dao<XNovelReadRecordV1,String> readed_dao = getDao(XNovelReadRecordV1.class);
			List<XNovelReadRecordV1> readeds = readed_dao.queryForAll();
			Dao<XNovelReadRecord, String> newDao = getReadedDao();
			for(XNovelReadRecordV1 rbv1 : readeds){
				newDao.createOrUpdate(rbv1.createNew());
			}
		}catch(Exception e){
			copied = false;
			e.printStackTrace();
		}
		
		
		// The seven drops share one try, so if one table is missing, the drops after it do not
		// run.
		if(copied) try{
			db.execSQL("drop table xw_favreads");
			db.execSQL("drop table xw_readed");
			db.execSQL("drop table tb_bookmarks");
			db.execSQL("drop table xt_c_dbooks");
			db.execSQL("drop table xw_tales");
			db.execSQL("drop table xw_read_tales");
			db.execSQL("drop table xw_jokes");
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	public void deleteReadBookRecord(XNovelReadRecord record) {
		Dao<XNovelReadRecord,String> dao = getReadedDao();
		try {
			dao.delete(record);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the table, ignoring errors, and recreates it empty. It then clears mReadedDao so that
	 * the next getReadedDao builds a fresh Dao.
	 */
	public void clearReadRecords() {
		synchronized(mLock){
			try {
				TableUtils.dropTable(getReadedDao(), true);
				TableUtils.createTableIfNotExists(getConnectionSource(), XNovelReadRecord.class);
				mReadedDao = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public Dao<BBNovel,String>getCacheBookDao(){
		if(mCacheBooksDao==null){
			try {
				synchronized(mLock){
					mCacheBooksDao = getDao(BBNovel.class);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mCacheBooksDao;
	}
	
	/**
	 * Same pattern as createOrUpdateFavReadBook, but the match is on the id column: insert when
	 * absent, else overwrite.
	 */
	public void syncCacheBook(BBNovel book){
		Dao<BBNovel, String> cacheBookDao = getCacheBookDao();
		Map<String,Object> where = new HashMap<String, Object>();
		where.put("id", book.getId());
		try {
			List<BBNovel> list = cacheBookDao.queryForFieldValues(where);
			if(list == null || list.isEmpty()){
				cacheBookDao.createIfNotExists(book);
			}else{
				BBNovel item = list.get(0);
				if(item != null){
					cacheBookDao.update(book);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public BBNovel getCacheBook(String bookId){
		Dao<BBNovel,String> dao = getCacheBookDao();
		try {
			BBNovel book = dao.queryForId(bookId);
			if(book != null){
				return book;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Clears the favourites by dropping and recreating the table, then resets the cached Dao. It
	 * holds both this object's monitor and mLock.
	 */
	public synchronized void clearFavList() {
		Dao<XWorkFavBook, String> fav_dao = getFavReadingDao();
		synchronized(mLock){
			try {
				TableUtils.dropTable(fav_dao, true);
				TableUtils.createTableIfNotExists(this.connectionSource, XWorkFavBook.class);
				mFavReadingDao = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	
	}
	
	/**
	 * Upserts by the book's id under both monitors, so it cannot interleave with clearFavList.
	 */
	public synchronized void syncFavBook(XWorkFavBook fb){
		Dao<XWorkFavBook, String> fav_dao = getFavReadingDao();
		
		synchronized(mLock){
			try {
				fav_dao.createOrUpdate(fb);
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Lazily fetches the ClientUserData Dao, which uses Integer keys; it returns null if getDao
	 * fails.
	 */
	public Dao<ClientUserData,Integer>getLogDao(){
		if(mLogDao==null){
			try {
				synchronized(mLock){
				mLogDao = getDao(ClientUserData.class);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mLogDao;
	}

}
