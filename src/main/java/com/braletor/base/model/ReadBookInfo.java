/*
 * Holds one book's reading record, which is the book's catalogue data plus where reading stopped
 * (offset, chapter id and name, first line) and when. The two constructors fill it from a BBNovel
 * or an XWorkFavBook, and equality and hashing rest on book_id alone, so records for the same book
 * collapse in sets and maps.
 */
package com.braletor.base.model;

import com.api.bb.BBNovel;
import com.api.bb.XWorkFavBook;

import java.io.Serializable;

/**
 * 书籍阅读记录
 */

public final class ReadBookInfo implements Serializable {
    public String author;
    public String dirId;
    public int chapter_count;
    public int words;
    public String book_id;
    public String name;
    public String cover;
    public String brief;
    public String updateDate; // 更新时间
    public boolean isFinished;
    public int categoryId;
    /**
     * Stamped with the creation time by every constructor, including the empty one, until a caller
     * overwrites it.
     */
    public long lastReadTime = System.currentTimeMillis();
    public int srcType;
    public String latest_dir;
    public int readOffset; // 读书的偏移量
    public String chapterId;
    public String chapterName;
    public String firstLine; // 最后阅读文章的第一行

    public ReadBookInfo() {
    }

    /**
     * Copies catalogue data only, so readOffset stays 0 and chapterId, chapterName, firstLine,
     * updateDate and latest_dir stay null.
     */
    public ReadBookInfo(BBNovel book) {
        this.author = book.author;
        this.dirId = book.dirId;
        this.chapter_count = book.chapter_count;
        this.words = book.words;
        this.book_id = book.getId();
        this.name = book.title;
        this.cover = book.cover;
        this.brief = book.brief;
        this.isFinished = book.isFinished;
        this.categoryId = book.categoryId;
        this.srcType = book.getSrcType();
    }

    /**
     * Unlike the BBNovel constructor, this also carries the reading position (offset and last read
     * chapter id), while chapterName, firstLine, updateDate and latest_dir stay null.
     */
    public ReadBookInfo(XWorkFavBook favBook) {
        this.author = favBook.getAuthorName();
        this.words = favBook.getWords();
        this.book_id = favBook.getBookId();
        this.dirId = favBook.dirId;
        this.chapter_count = favBook.chapter_count;
        this.name = favBook.getName();
        this.cover = favBook.getCover();
        this.brief = favBook.getBrief();
        this.categoryId = favBook.categoryId;
        this.srcType = favBook.srcType;
        this.readOffset = favBook.getReadOffset();
        this.chapterId = favBook.getLastReadChapterId();
        this.isFinished = favBook.isFinished;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof ReadBookInfo)) {
            return false;
        }
        // With a null book_id a record equals only itself, which stays consistent with hashCode
        // returning 0 for it.
        return book_id != null && o != null && book_id.equals(((ReadBookInfo) o).book_id);
    }

    @Override
    public int hashCode() {
        return book_id != null ? book_id.hashCode() : 0;
    }

    public String getId() {
        return book_id;
    }
}
