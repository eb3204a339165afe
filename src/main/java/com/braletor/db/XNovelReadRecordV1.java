/*
 * Maps one row of the xw_readed table to a read record through ORMLite annotations, with bookId as
 * the primary key. Equality and hashing both compare bookId ignoring letter case, so ids that
 * differ only in case act as the same record in hash-based collections. createNew copies the
 * stored values into a separate XNovelReadRecord object, and getReadTime serves the same stored
 * time as getLastReadTime.
 */
package com.braletor.db;

import com.api.bb.IReaded;
import com.api.bb.XNovelReadRecord;
import com.api.content.BookContentFetcherCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "xw_readed")
public class XNovelReadRecordV1 implements IReaded, Serializable{
	/**
	 * Starts as a non-null empty string, so equals and hashCode take their id path unless null is
	 * assigned later.
	 */
	@DatabaseField(id = true)
	public String bookId = "";
	@DatabaseField
	public String name;
	@DatabaseField
	public int words ;	
	@DatabaseField
	public String brief;
	@DatabaseField
	public int offset = 0;
	@DatabaseField
	public int status_write = 0;
	@DatabaseField
	public String short_dir = null;
	@DatabaseField
	public String cover;
	@DatabaseField
	public String tagList;
	@DatabaseField
	public String category;
	@DatabaseField
	public String author;
	@DatabaseField
	private long lastReadTime;
	@DatabaseField
	private String firstLine ;
	@DatabaseField
	private String mLastReadChapterName;
	@DatabaseField
	private String mLastReadChapterId;
	
	
	
	public String getLastReadChapterName() {
		return mLastReadChapterName;
	}


	public String getLastReadChapterId() {
		return mLastReadChapterId;
	}


	/**
	 * A record whose bookId is null equals only itself; otherwise ids are compared with
	 * equalsIgnoreCase, so "AB12" equals "ab12".
	 */
	@Override
	public boolean equals(Object object) {
		if(object == this){
			return true;
		}
		if(object == null){
			return false;
		}else if(object instanceof XNovelReadRecordV1){
			XNovelReadRecordV1 r = (XNovelReadRecordV1)object;
			if(bookId != null && bookId.equalsIgnoreCase(r.bookId)){
				return true;
			}else{
				return false;
			}
			
		}else{
			return false;
		}
	}	

	/**
	 * Each char is folded through upper then lower case before the usual 31-based string hash, so
	 * ids that equals treats as equal get the same hash; for example "Ab" and "aB" both give
	 * 31*97+98 = 3105. A null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		if(bookId == null){
			return 0;
		}
		int h = 0;
		for(int i = 0; i < bookId.length(); i++){
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(bookId.charAt(i)));
		}
		return h;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}


	public XNovelReadRecordV1 setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
		return this;
	}




	public String getFirstLine() {
		return firstLine;
	}


	public XNovelReadRecordV1 setFirstLine(String firstLine) {
		this.firstLine = firstLine;
		return this;
	}


	/**
	 * Copies name, author, brief, cover, words, offset, first line, last read time and last read
	 * chapter id, then fixes srcType to 8, categoryId and chapter_count to 0, and dirId and
	 * latest_dir to empty strings.
	 */
	public XNovelReadRecord createNew(){
		XNovelReadRecord  novelReadRecordV1 =  new  XNovelReadRecord();;
		novelReadRecordV1.author = author;
		novelReadRecordV1.setFirstLine(firstLine);
		// The new id is "8__" followed by whatever BookContentFetcherCollection.getBookId returns
		// for this record's bookId.
		novelReadRecordV1.bookId = "8__" + BookContentFetcherCollection.getBookId(bookId);;
		novelReadRecordV1.brief = brief;
		novelReadRecordV1.categoryId = 0;
		novelReadRecordV1.chapter_count =0;
		novelReadRecordV1.cover =  cover;
		novelReadRecordV1.dirId = "";
		novelReadRecordV1.latest_dir = "";
		novelReadRecordV1.srcType = 8;
		novelReadRecordV1.words = words;
		novelReadRecordV1.name = name;
		novelReadRecordV1.setLastReadTime(lastReadTime);
		novelReadRecordV1.offset = offset;
		novelReadRecordV1.mLastReadChapterId = this.getLastReadChapterId();
		return novelReadRecordV1;
	}	
	
	@Override
	public long getReadTime() {
		return lastReadTime;
	}
}
