/*
 * Stores the reading position and metadata of one book as a row of the ORMLite table tts_readed,
 * keyed by bookId. createFromReadInfo builds a record from a ReadBookInfo, and equals and hashCode
 * both treat bookId without regard to letter case.
 */
package com.api.bb;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.braletor.base.model.ReadBookInfo;

import java.io.Serializable;

@DatabaseTable(tableName="tts_readed")
public class XNovelReadRecord implements IReaded,Serializable {

	/**
	 * Primary key; it defaults to an empty string rather than null.
	 */
	@DatabaseField(id=true)
	public String bookId = "";
	
	@DatabaseField
	public int offset = 0;
	
	@DatabaseField
	public String mLastReadChapterId;
	
	@DatabaseField
	public int chapter_count;
	
	@DatabaseField
	public String latest_dir;
	
	@DatabaseField
	public String author;
	
	@DatabaseField
	public String brief;
	
	@DatabaseField
	public String cover;
	
	@DatabaseField
	public String dirId;
	
	@DatabaseField
	public int categoryId;
	
	@DatabaseField
	public int srcType;
	
	@DatabaseField
	public long lastReadTime ;
	
	@DatabaseField
	private String firstLine;
	
	@DatabaseField
	public String name;
	
	@DatabaseField
	public int words;
	
	@DatabaseField
	public String updateDate;
	
	public boolean isFinished;

	public String getLastReadChapterId() {
		return mLastReadChapterId;
	}

	@Override
	public boolean equals(Object thatOne) {
		if(thatOne == this){
			return true;
		}
		
		if(thatOne == null){
			return false;
		}
		
		if(thatOne instanceof XNovelReadRecord){
			XNovelReadRecord onR = (XNovelReadRecord) thatOne;
			// A null bookId never equals anything, not even another record whose id is null.
			return bookId != null && bookId.equalsIgnoreCase(onR.bookId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which is consistent with equals never matching a null id.
		if(bookId == null){
			return 0;
		}
		int h = 0;
		for(int i = 0; i < bookId.length(); i++){
			// Folding each char through upper and then lower case makes ids that differ only in
			// case hash alike, as equalsIgnoreCase requires; "Ab" and "aB" both give 31*97+98 =
			// 3105.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(bookId.charAt(i)));
		}
		return h;
	}

	/**
	 * Copies fields one by one. latest_dir and updateDate are not set and stay null, and a null
	 * info throws.
	 */
	public static XNovelReadRecord createFromReadInfo(ReadBookInfo info) {
		XNovelReadRecord record = new XNovelReadRecord();
		record.chapter_count = info.chapter_count;
		record.dirId = info.dirId;
		record.bookId = info.book_id;
		record.author  = info.author;
		record.brief = info.brief;
		record.cover = info.cover;
		record.mLastReadChapterId = info.chapterId;
		record.name = info.name;
		record.words = info.words;
		record.offset = info.readOffset;
		record.lastReadTime = info.lastReadTime;
		record.firstLine = info.firstLine;
		record.categoryId = info.categoryId;
		record.srcType = info.srcType;
		record.isFinished = info.isFinished;
		return record;
	}

	/**
	 * Returns the same value as getLastReadTime; this method satisfies IReaded.
	 */
	@Override
	public long getReadTime() {
		return lastReadTime;
	}
	
	public long getLastReadTime(){
		return lastReadTime;
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public XNovelReadRecord setLastReadTime(long lastReadTime){
		this.lastReadTime = lastReadTime;
		return this;
	}
	
	public String getFirstLine(){
		return firstLine;
	}
	
	public XNovelReadRecord setFirstLine(String firstLine){
		this.firstLine = firstLine;
		return this;
	}
}
