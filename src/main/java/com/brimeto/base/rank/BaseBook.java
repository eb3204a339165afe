/*
 * Book record kept in the ORMLite table tts_c1_dbooks, keyed by id, and also filled from JSON by
 * Gson in topics and sections. Three static factories copy fields from BBNovel, XWorkFavBook or
 * ReadBookInfo. Each factory turns the source's category id into a name through
 * BookContentFetcherCollection. getSrcType derives the source type from the id when the stored
 * value is not positive, then caches it.
 */
package com.brimeto.base.rank;

import com.api.bb.BBNovel;
import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.braletor.base.model.ReadBookInfo;

import java.io.Serializable;

@DatabaseTable(tableName = "tts_c1_dbooks")
public class BaseBook implements Serializable {

    @DatabaseField(id = true)
    public String   id;
    @DatabaseField
    public String   title;
    @DatabaseField
    public String   cover;
    @DatabaseField
    public String   brief;
    @DatabaseField
    public String   category;
    @DatabaseField
    public String   subCategory;
    @DatabaseField
    public String   author;
    @DatabaseField
    public String   dirId;
    @DatabaseField
    public int      words;
    @DatabaseField
    public int      chapter_count;
    @DatabaseField
    public int      order      = -1;
    @DatabaseField
    private int      srcType;

    /**
     * novel must be non-null. The category name is looked up from the novel's source type and
     * category id.
     */
    public static BaseBook createBaseBook(BBNovel novel) {
        BaseBook book = new BaseBook();
        book.setBookId(novel.getId());
        book.setName(novel.getName());
        book.setChapterCount(novel.chapter_count);
        book.setDirId(novel.dirId);
        book.srcType      = novel.getSrcType();
        book.cover        = novel.cover;
        book.author       = novel.author;
        book.brief        = novel.brief;
        book.category     = BookContentFetcherCollection.getCategoryNameByCategoryId(novel.getSrcType(), novel.categoryId);
        book.subCategory  = book.subCategory;
        book.words        = novel.words;
        return book;
    }  
    
    /**
     * Same copy as createBaseBook, but reads the favourite's fields through its getters.
     */
    public static BaseBook createFavBook(XWorkFavBook novel) {
        BaseBook book = new BaseBook();
        book.setBookId(novel.getBookId());
        book.setName(novel.getName());
        book.setChapterCount(novel.chapter_count);
        book.setDirId(novel.dirId);
        book.srcType      = novel.srcType;
        book.cover        = novel.getCover();
        book.author       = novel.getAuthorName();
        book.brief        = novel.getBrief();
        book.category     = BookContentFetcherCollection.getCategoryNameByCategoryId(novel.srcType, novel.categoryId);
        book.subCategory  = book.subCategory;
        book.words        = novel.getWords();
        return book;
    }
     
    /**
     * Unlike the other two factories, which leave subCategory null, this one sets it to an empty
     * string.
     */
    public static BaseBook createFromReadInfo(ReadBookInfo novel) {
        BaseBook book = new BaseBook();
        book.setBookId(novel.getId());
        book.setName(novel.name);
        book.setChapterCount(novel.chapter_count);
        book.setDirId(novel.dirId);
        book.srcType      = novel.srcType;
        book.cover        = novel.cover;
        book.author       = novel.author;
        book.brief        = novel.brief;
        book.category     = BookContentFetcherCollection.getCategoryNameByCategoryId(novel.srcType, novel.categoryId);
        book.subCategory  = "";
        book.words        = novel.words;
        return book;
    }
    
    public BaseBook(){
    }

    /**
     * Setter names differ from the fields: setBookId writes id and setName writes title.
     */
    public void setBookId(String bookId) {
        this.id = bookId;
    }

    public void setName(String name) {
        this.title = name;
    }

    public void setChapterCount(int chapter_count) {
        this.chapter_count = chapter_count;
    }

    public void setDirId(String dirId) {
        this.dirId = dirId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return title;
    }
    
    /**
     * A value of zero or less, for example from JSON without srcType, is recomputed from id and
     * stored, so later calls return it directly. If the lookup also yields zero or less, it
     * repeats on every call.
     */
    public int getSrcType() {
        if(srcType <=0 ){
            srcType = BookContentFetcherCollection.getBookSrcTypeFromBookId(id);
        }
        return srcType ;
    }

    public String getDirId() {
        return dirId;
    }

    public int getChapterCount() {
        return chapter_count;
    }
}
