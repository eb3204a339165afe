/*
 * Maps one row of the xw_favreads table to a favourite-book entry through ORMLite, keyed by
 * mBookId, and serves it through the IReaded and IBasicReadings getters. Several getters
 * substitute defaults instead of returning the raw field: the cover, the author, the last update
 * chapter id, and the pinyin head character, which is cached in a non-persisted field and cleared
 * by setName. Equality and hashing compare the book id ignoring case. createNew converts the entry
 * into an XWorkFavBook, reading through those getters so their defaults carry over into the copy.
 */
package com.braletor.db;

import com.api.bb.IReaded;
import com.api.bb.XWorkFavBook;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.braletor.api.beans.IBasicReadings;
import com.braletor.as.util.HanZi2PinYinUtil;

import java.io.Serializable;

@DatabaseTable(tableName = "xw_favreads")
public class XWorkFavBookV1  implements IReaded, IBasicReadings, Serializable{
	private static final long serialVersionUID = -2987034679391174265L;

	@DatabaseField
	private String mBookName;
	@DatabaseField
	private int mReadPercent = 0;//阅读百分比
	@DatabaseField
	private String mAuthorName;
	@DatabaseField
	private String mCoverUrl;
	@DatabaseField
	private int mNewChapterCnt;
	/**
	 * Defaults to the moment the object is constructed; getLastReadTime, getDate and getReadTime
	 * all return this one value.
	 */
	@DatabaseField
	private long mLastReadTime=System.currentTimeMillis();
	@DatabaseField(id = true)
	private String mBookId = "";
	@DatabaseField
	private String mLastUpdateChapterId;
	@DatabaseField
	private String mLastReadChapterName;
	@DatabaseField
	private String mLastReadChapterId;
	/**
	 * Defaults to the four-letter string "null", not a null reference, so a plain null check will
	 * not detect an unset uid.
	 */
	@DatabaseField
	private String uid = "null"; 
	@DatabaseField
	private Long updateTime;
	@DatabaseField
	private int sort;
	@DatabaseField
	private boolean needLoadDirectory ;
	@DatabaseField
	private int readOffset ;
	@DatabaseField
	private int status_write;
	@DatabaseField
	private int words ;
	@DatabaseField
	private String brief;
	@DatabaseField
	public String short_dir = null;
	
	@DatabaseField
	public String category;
	@DatabaseField
	public String tagList;
	
	
	
	
	public int getNewChapterCnt() {
		return mNewChapterCnt;
	}

	public long getLastReadTime() {
		return mLastReadTime;
	}

	public void setLastReadTime(long lastReadTime) {
		this.mLastReadTime = lastReadTime;
	}
	
	public void setCover(String coverUrl) {
		this.mCoverUrl = coverUrl;
	}

	@Override
	public String getName() {
		return mBookName;
	}

	public void setName(String mBookName) {
		this.mBookName = mBookName;
		this.mNameHeadChar = null;
	}

	/**
	 * Not a database field, so it is never stored. getPinYinHeadChar fills it on its first call
	 * and returns that cached value until the name is set again.
	 */
	private String mNameHeadChar=null;
	
	public int getReadPercent() {
		return mReadPercent;
	}

	public void setReadPercent(int mReadPercent) {
		this.mReadPercent = mReadPercent;
	}

	@Override
	public String getCover() {
		if(mCoverUrl!=null && (mCoverUrl.startsWith("http://") || mCoverUrl.startsWith("assets://") ||
							mCoverUrl.startsWith("https://") || mCoverUrl.startsWith("file:///android_asset/")))
			return mCoverUrl;
		return "";
	}

	public void setAuthorName(String authorName) {
		this.mAuthorName = authorName;
	}

	/**
	 * Falls back to "未知" when the author is null or empty, so callers never receive null or an
	 * empty name from here.
	 */
	public String getAuthorName() {
		return ((mAuthorName==null || mAuthorName.length()<1)?"未知":mAuthorName);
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
	public int getCoverResourceId() {
		return 0;
	}
	


	/**
	 * No separate null check is needed because instanceof is false for null. An entry with a null
	 * id equals only itself, and a non-null id never matches another entry whose id is null, since
	 * equalsIgnoreCase(null) returns false.
	 */
	@Override
	public boolean equals(Object object) {
		if(object == this){
			return true;
		}else if(object instanceof XWorkFavBookV1){
			XWorkFavBookV1 r = (XWorkFavBookV1)object;
			if(mBookId != null && mBookId.equalsIgnoreCase(r.getBookId())){
				return true;
			}else{
				return false;
			}
			
		}else{
			return false;
		}
	}

	/**
	 * Hashes the case-folded characters with the 31 multiplier so ids equal under equalsIgnoreCase
	 * collide, e.g. "Ab" and "aB" both give 3105; a null id falls back to the identity hash, which
	 * matches equals treating such an entry as equal only to itself.
	 */
	@Override
	public int hashCode() {
		if (mBookId == null) {
			return super.hashCode();
		}
		int h = 0;
		for (int i = 0; i < mBookId.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(mBookId.charAt(i)));
		}
		return h;
	}

	@Override
	public String getPinYinHeadChar() {
		if(mNameHeadChar == null){
			mNameHeadChar = HanZi2PinYinUtil.getPinYinHeadChar(mBookName);
		}
		return mNameHeadChar;
	}

	/**
	 * An unset id reads as "0" instead of null.
	 */
	public String getLastUpdateChapterId() {
		return (mLastUpdateChapterId==null?"0":mLastUpdateChapterId);
	}

	public void setLastUpdateChapterId(String mLastUpdateChapterId) {
		this.mLastUpdateChapterId = mLastUpdateChapterId;
	}
	
	/**
	 * Prints only part of the stored state; the mBaoyueFlag entry is always printed empty, and the
	 * pinyin cache shows null until getPinYinHeadChar has run.
	 */
	@Override
	public String toString() {		
		StringBuilder sb = new StringBuilder();
		sb.append("XWorkFavBookV1 [");
		sb.append(", mBookName=");
		sb.append(mBookName);
		sb.append(", mReadPercent=");
		sb.append(mReadPercent);
		sb.append(", mAuthorName=");
		sb.append(mAuthorName);
		sb.append(", mCoverUrl=");
		sb.append(mCoverUrl);
		sb.append(", mNewChapterCnt=");
		sb.append(mNewChapterCnt);
		sb.append(", mLastReadTime=");
		sb.append(mLastReadTime);
		sb.append(", mBookId=");
		sb.append(mBookId);
		sb.append(", mLastUpdateChapterId=");
		sb.append(mLastUpdateChapterId);
		sb.append(", mBaoyueFlag=");
		sb.append("");
		sb.append(", mNameHeadChar=");
		sb.append(mNameHeadChar);
		sb.append("]");		
		return sb.toString();		
	}

	/**
	 * Writes the same field that getNewChapterCnt reads, although the two method names differ.
	 */
	public void setNewChapterCount(int newChapterCnt) {
		this.mNewChapterCnt = newChapterCnt;
	}

	public Long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Long updateTime) {
		this.updateTime = updateTime;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean isNeedLoadDirectory() {
		return needLoadDirectory;
	}

	public void setNeedLoadDirectory(boolean needLoadDirectory) {
		this.needLoadDirectory = needLoadDirectory;
	}

	public int getReadOffset() {
		return readOffset;
	}

	public void setReadOffset(int readOffset) {
		this.readOffset = readOffset;
	}

	public int getStatus_write() {
		return status_write;
	}


	public XWorkFavBookV1 setStatus_write(int status_write) {
		this.status_write = status_write;
		return this;
	}


	public int getWords() {
		return words;
	}


	public XWorkFavBookV1 setWords(int words) {
		this.words = words;
		return this;
	}

	public String getLastReadChapterId() {
		return mLastReadChapterId;
	}


	public XWorkFavBookV1 setLastReadChapterId(String mLastReadChapterId) {
		this.mLastReadChapterId = mLastReadChapterId;
		return this;
	}


	public String getLastReadChapterName() {
		return mLastReadChapterName;
	}


	public XWorkFavBookV1 setLastReadChapterName(String mLastReadChapterName) {
		this.mLastReadChapterName = mLastReadChapterName;
		return this;
	}	
	
	@Override
	public long getReadTime() {
		return mLastReadTime;
	}
	
	/**
	 * Needs a non-null book id, since replace is called on it. Because author and cover go through
	 * their getters, the copy receives "未知" for a missing author and an empty cover for
	 * unrecognised cover strings; srcType is fixed to 8, and categoryId, chapter_count, dirId and
	 * latest_dir to zero or empty.
	 */
	public XWorkFavBook createNew(){
		XWorkFavBook favBook = new XWorkFavBook();
		favBook.setAuthorName(getAuthorName());
		favBook.dirId = "";
		// replace strips every "yqk_" occurrence, not only a leading one, so "yqk_123" becomes
		// "8__123".
		favBook.setBookId("8__" + getBookId().replace("yqk_", ""));
		favBook.setBrief(brief);
		favBook.categoryId = 0;
		favBook.chapter_count = 0;
		favBook.setCover(getCover());
		favBook.latest_dir = "";
		favBook.srcType = 8;
		favBook.setWords(words);
		favBook.setName(this.getName());
		favBook.setLastReadTime(getLastReadTime());
		favBook.setReadOffset(this.readOffset);
		favBook.setLastReadChapterId(getLastReadChapterId());
		favBook.setLastReadChapterName(getLastReadChapterName());
		favBook.setReadPercent(getReadPercent());
		return favBook;
	};
	
	//以下方法返回默认值
	public String getDirId() {
		return "";
	}

	public int getChapterCount() {
		return 0;
	}

}
