package com.braletor.base.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A bookmark: a position (chapter and character offset) in a book. ORMLite maps it to table
 * "tts_bookmarks" with a generated id; the reader looks marks up by the columns bookId and
 * chapterId.
 */
@DatabaseTable(tableName = "tts_bookmarks")
public class BookMarkInfo implements Serializable {
	@DatabaseField(generatedId = true)
	private Long id;
	@DatabaseField(index = true)
	private String bookId;
	@DatabaseField
	private String chapterId;
	@DatabaseField
	private String chapterName;
	@DatabaseField
	private int chapter_count;
	@DatabaseField
	public String dirId;
	@DatabaseField
	private int offset;
	@DatabaseField
	private String firstLine;
	/**
	 * When the mark was made, in milliseconds.
	 */
	@DatabaseField
	private long time;

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public int getChapter_count() {
		return chapter_count;
	}

	public void setChapter_count(int chapter_count) {
		this.chapter_count = chapter_count;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getFirstLine() {
		return firstLine;
	}

	public void setFirstLine(String firstLine) {
		this.firstLine = firstLine;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
