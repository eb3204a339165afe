/*
 * Represents a saved book as a row of the ORMLite table tts_favreads keyed by mBookId, holding
 * reading progress, chapter info and display data. Instances come from createFromFullBook (given a
 * BBNovel) or createFromReadInfo (given a ReadBookInfo), and setters then update progress. equals
 * and hashCode compare the id ignoring case. The pinyin head char of the name is cached in a field
 * that is not persisted and is cleared whenever the name changes.
 */
package com.api.bb;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.braletor.api.beans.IBasicReadings;
import com.braletor.as.util.HanZi2PinYinUtil;
import com.braletor.base.model.ReadBookInfo;

import java.io.Serializable;

@DatabaseTable(tableName = "tts_favreads")
public class XWorkFavBook implements IReaded, IBasicReadings,Serializable {

	private static final long serialVersionUID = -2987034679391174265L;

	@DatabaseField
	private int mReadPercent = 0;

	/**
	 * Defaults to the creation time, so a new instance counts as just read until setLastReadTime
	 * overwrites it.
	 */
	@DatabaseField
	private long mLastReadTime = System.currentTimeMillis();

	@DatabaseField(id = true)
	private String mBookId = "";

	@DatabaseField
	private String mBookName;

	@DatabaseField
	private String mCoverUrl;

	@DatabaseField
	private String mAuthorName;
	
	@DatabaseField
	private String brief;
	@DatabaseField
	public int categoryId;
	
	@DatabaseField
	private String mLastReadChapterId;
	
	@DatabaseField
	public String latest_dir;
	
	@DatabaseField
	public int chapter_count;
	
	@DatabaseField
	private String updateDate;
	
	@DatabaseField
	private boolean needLoadDirectory;

	@DatabaseField
	private int readOffset;
	
	@DatabaseField
	private String mLastUpdateChapterId;
	@DatabaseField
	public String dirId;

	/**
	 * Not a database column; getPinYinHeadChar fills it lazily and setName resets it.
	 */
	private String mNameHeadChar = null;
	
	@DatabaseField
	private String mLastReadChapterName;
	
	@DatabaseField
	private int mNewChapterCnt = 0;

	@DatabaseField
	private int sort;

	@DatabaseField
	public boolean isFinished;

	/**
	 * 书籍字数
	 */
	@DatabaseField
	private int words;

	@DatabaseField
	public int srcType;

	public long getLastReadTime() {
		return mLastReadTime;
	}

	public void setLastReadTime(long mLastReadTime) {
		this.mLastReadTime = mLastReadTime;
	}

	public void setCover(String mCoverUrl) {
		this.mCoverUrl = mCoverUrl;
	}

	@Override
	public String getName() {
		return mBookName;
	}

	/**
	 * Clearing the cached head char makes the next getPinYinHeadChar recompute it from the new
	 * name; otherwise the old name's initial would remain.
	 */
	public void setName(String name) {
		mBookName = name;
		mNameHeadChar = null;
	}

	public int getReadPercent() {
		return mReadPercent;
	}

	public void setReadPercent(int percent) {
		this.mReadPercent = percent;
	}

	@Override
	public String getCover() {
		return mCoverUrl;
	}

	public void setAuthorName(String mAuthorName) {
		this.mAuthorName = mAuthorName;
	}

	/**
	 * A null or empty author falls back to the placeholder 未知, while the stored field keeps its
	 * raw value.
	 */
	public String getAuthorName() {
		if (mAuthorName == null || mAuthorName.length() < 1)
			return "未知";
		return mAuthorName;
	}

	public String getBookId() {
		return mBookId;
	}

	public void setBookId(String mBookId) {
		this.mBookId = mBookId;
	}

	@Override
	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	/**
	 * getDate and getReadTime both report mLastReadTime.
	 */
	@Override
	public long getDate() {
		return mLastReadTime;
	}

	@Override
	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	@Override
	public boolean equals(Object thatOne) {
		if (thatOne == this) {
			return true;
		}
		if (thatOne instanceof XWorkFavBook) {
			XWorkFavBook tb = (XWorkFavBook) thatOne;
			// null fails the instanceof test, and a null id never matches any book.
			return mBookId != null && mBookId.equalsIgnoreCase(tb.getBookId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (mBookId == null) {
			// Falls back to the identity hash for a null id; this stays consistent because equals
			// never matches a null id.
			return super.hashCode();
		}
		int h = 0;
		for (int i = 0; i < mBookId.length(); i++) {
			// Case folding matches equalsIgnoreCase in equals; ids "Ab" and "aB" both hash to
			// 31*97+98 = 3105.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(mBookId.charAt(i)));
		}
		return h;
	}

	@Override
	public String getPinYinHeadChar() {
		if (mNameHeadChar == null) {
			mNameHeadChar = HanZi2PinYinUtil.getPinYinHeadChar(mBookName);
		}
		return mNameHeadChar;
	}

	public String getLastUpdateChapterId() {
		// A null id reads as "0", so callers always get a string back.
		return mLastUpdateChapterId == null ? "0":mLastUpdateChapterId;
	}

	public void setLastUpdateChapterId(String mLastUpdateChapterId) {
		this.mLastUpdateChapterId = mLastUpdateChapterId;
	}

	public boolean isNeedLoadDirectory() {
		return needLoadDirectory;
	}

	public void setNeedLoadDirectory(boolean needLoadDirectory) {
		this.needLoadDirectory = needLoadDirectory;
	}

	/**
	 * Read percent starts at 0. Author, last-read chapter and offset are left unset, so
	 * getAuthorName returns the placeholder until setAuthorName is called.
	 */
	public static XWorkFavBook createFromFullBook(BBNovel book) {
		XWorkFavBook tf = new XWorkFavBook();
		tf.setBookId(book.id);
		tf.setName(book.title);
		tf.setCover(book.cover);
		tf.dirId = book.dirId;
		tf.chapter_count = book.chapter_count;
		tf.categoryId = book.categoryId;
		tf.srcType = book.getSrcType();
		tf.words = book.words;
		tf.dirId = book.dirId;
		tf.setReadPercent(0);
		tf.setBrief(book.brief);
		tf.latest_dir = book.latest_dir;
		tf.updateDate = book.updateDate;
		tf.isFinished = book.isFinished;
		return tf;
	}

	public int getReadOffset() {
		return readOffset;
	}

	public void setReadOffset(int readOffset) {
		this.readOffset = readOffset;
	}

	public int getWords() {
		return words;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public XWorkFavBook setWords(int words) {
		this.words = words;
		return this;
	}
	
	public String getLastReadChapterId() {
		return mLastReadChapterId;
	}

	public XWorkFavBook setLastReadChapterId(String mLastReadChapterId) {
		this.mLastReadChapterId = mLastReadChapterId;
		return this;
	}

	public String getLastReadChapterName(){
		return mLastReadChapterName;
	}
	
	public XWorkFavBook setLastReadChapterName(String chapterName){
		mLastReadChapterName = chapterName;
		return this;
	}

	/**
	 * Copies author, progress (chapter id, read time and offset) and display data. latest_dir,
	 * isFinished and read percent are not copied and keep their defaults (null, false, 0). The
	 * read time from the record replaces the creation-time default.
	 */
	public static XWorkFavBook createFromReadInfo(ReadBookInfo record) {
		XWorkFavBook favBook = new XWorkFavBook();
		favBook.setAuthorName(record.author);
		favBook.setBookId(record.book_id);
		favBook.setName(record.name);
		favBook.setCover(record.cover);
		favBook.setLastReadChapterId(record.chapterId);
		favBook.setLastReadTime(record.lastReadTime);
		favBook.readOffset = record.readOffset;
		favBook.setBrief(record.brief);
		favBook.setWords(record.words);
		favBook.dirId = record.dirId;
		favBook.srcType = record.srcType;
		favBook.categoryId = record.categoryId;
		favBook.chapter_count = record.chapter_count;
		favBook.updateDate = record.updateDate;
		return favBook;
	}

	@Override
	public long getReadTime() {
		return mLastReadTime;
	}
	
	public int getNewChapterCnt() {
		return mNewChapterCnt;
	}

	public void setNewChapterCount(int chapterCount) {
		this.mNewChapterCnt = chapterCount;
	}

	/**
	 * Returns 0 for every instance; the cover is held as a URL in mCoverUrl instead.
	 */
	@Override
	public int getCoverResourceId() {
		return 0;
	}
}
