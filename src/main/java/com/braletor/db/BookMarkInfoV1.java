package com.braletor.db;

import com.braletor.base.model.BookMarkInfo;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite maps this class to the old bookmark table "tb_bookmarks", which XWorksDBHelper.update()
 * copies into BookMarkInfo's table and then drops.
 */
@DatabaseTable(tableName = "tb_bookmarks")
public class BookMarkInfoV1 {
	@DatabaseField(generatedId = true)
	private Long id;
	@DatabaseField
	private String bookId;
	@DatabaseField
	private String chapterId;
	@DatabaseField
	private String chapterName;
	@DatabaseField
	private int offset;
	@DatabaseField
	private String firstLine;
	@DatabaseField
	private long time;

	/**
	 * The mark in the current form. Old book ids carry no source prefix; like XWorkFavBookV1 the
	 * book is taken to be of source 8, so the mark stays with the shelf book that its copy
	 * becomes. The old rows have no directory id or chapter count.
	 */
	public BookMarkInfo createNew() {
		BookMarkInfo mark = new BookMarkInfo();
		mark.setBookId("8__" + (bookId == null ? "" : bookId.replace("yqk_", "")));
		mark.setChapterId(chapterId);
		mark.setChapterName(chapterName);
		mark.setChapter_count(0);
		mark.dirId = "";
		mark.setOffset(offset);
		mark.setFirstLine(firstLine);
		mark.setTime(time);
		return mark;
	}
}
