/*
 * Book record stored by ORMLite in the wm_book_cache table under its id. It also serves the cache
 * and store interfaces and Java serialization. Four static factories copy fields from favourite,
 * history, read-info and base-book records. The source type is either stored or, when not
 * positive, parsed from the id prefix. syncBookUpdateState uses that type to compare this copy
 * with a fresher one and flags an update in newChapterCount, which isUpdate reads and
 * resetUpdateFlag clears.
 */
package com.api.bb;

import com.api.content.BookContentFetcherCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.ACache;
import com.braletor.base.model.ReadBookInfo;
import com.braletor.read.store.IStoreObj;

import java.io.Serializable;

@DatabaseTable(tableName = "wm_book_cache")
public class BBNovel implements ACache.IACacheSupport, IStoreObj, Serializable {
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String brief;
    @DatabaseField
    public String cover;
    @DatabaseField
    public String downloadUrl;
    @DatabaseField
    public String category;
    @DatabaseField
    public int categoryId;
    @DatabaseField
    public int chapter_count;
    @DatabaseField
    public boolean isFinished;
    @DatabaseField
    public int words;
    @DatabaseField
    public String author;

    @DatabaseField
    public String updateDate;

    @DatabaseField
    private int srcType;
    @DatabaseField
    public String dirId;
    @DatabaseField
    public String latest_dir;
    @DatabaseField
    public long lastUpdateTime;
    @DatabaseField
    public int newChapterCount;
    public boolean onLine = true;
    @DatabaseField
    public String tags;
    @DatabaseField
    public long lastCacheTime;//最后一次缓存时间
    @DatabaseField
    public String latestChapterId;//最新chapterId
    @DatabaseField
    public String latestChapterName;//最新章节名

    /**
     * The three order fields and myLastCacheDate are not stored in the table either.
     */
    public int order1;
    public int order2;
    public int order3;


    public long myLastCacheDate;

    /**
     * Returns this so the call can be chained after a factory.
     */
    public BBNovel setSrcType(int srcType) {
        this.srcType = srcType;
        return this;
    }

    /**
     * The no-argument constructor is what ORMLite and Gson use when they build instances.
     */
    public BBNovel() {
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getCover() {
        return cover;
    }

    @Override
    public String getDesc() {
        return brief;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getCacheKey() {
        // The cache key is the id, so two books with the same id share one cache entry.
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof BBNovel) {
            BBNovel bbNovel = (BBNovel) o;
            // Ids are compared ignoring case. hashCode folds case the same way, so equal books
            // land in the same hash bucket.
            return this.id.equalsIgnoreCase(bbNovel.getId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        if (id == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            // The hash is the String hash of the lower-cased id. For example, "aB" gives 97, then
            // 31*97+98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }

    @Override
    public long getLastCacheTime() {
        // Returns the in-memory myLastCacheDate, not the stored lastCacheTime field.
        return myLastCacheDate;
    }

    /**
     * Unlike createHistoryBook, this factory also copies isFinished. None of the factories set
     * updateDate, tags or the latest-chapter fields.
     */
    public static BBNovel createFavBook(XWorkFavBook book) {
        BBNovel novel = new BBNovel();
        novel.dirId = book.dirId;
        novel.chapter_count = book.chapter_count;
        novel.id = book.getBookId();
        novel.title = book.getName();
        novel.brief = book.getBrief();
        novel.cover = book.getCover();
        novel.words = book.getWords();
        novel.author = book.getAuthorName();
        novel.categoryId = book.categoryId;
        novel.srcType = book.srcType;
        novel.isFinished = book.isFinished;
        novel.latest_dir = book.latest_dir;
        return novel;
    }

    public static BBNovel createHistoryBook(XNovelReadRecord historyBook) {
        BBNovel novel = new BBNovel();
        novel.id = historyBook.bookId;
        novel.title = historyBook.name;
        novel.dirId = historyBook.dirId;
        novel.chapter_count = historyBook.chapter_count;
        novel.brief = historyBook.brief;
        novel.cover = historyBook.cover;
        novel.words = historyBook.words;
        novel.author = historyBook.author;
        novel.categoryId = historyBook.categoryId;
        novel.srcType = historyBook.srcType;
        novel.latest_dir = historyBook.latest_dir;
        return novel;
    }

    public static BBNovel createFromReadInfo(ReadBookInfo bookInfo) {
        BBNovel novel = new BBNovel();
        novel.id = bookInfo.book_id;
        novel.dirId = bookInfo.dirId;
        novel.chapter_count = bookInfo.chapter_count;
        novel.title = bookInfo.name;
        novel.brief = bookInfo.brief;
        novel.cover = bookInfo.cover;
        novel.words = bookInfo.words;
        novel.author = bookInfo.author;
        novel.categoryId = bookInfo.categoryId;
        novel.srcType = bookInfo.srcType;
        novel.latest_dir = bookInfo.latest_dir;
        novel.isFinished = bookInfo.isFinished;
        return novel;
    }

    /**
     * This factory leaves categoryId at 0 and derives srcType from the id instead of copying it.
     */
    public static BBNovel createFromBaseBook(BaseBook book) {
        BBNovel novel = new BBNovel();
        novel.id = book.id;
        novel.dirId = book.dirId;
        novel.chapter_count = book.chapter_count;
        novel.title = book.title;
        novel.brief = book.brief;
        novel.cover = book.cover;
        novel.words = book.words;
        novel.author = book.author;
        novel.srcType = BookContentFetcherCollection.getBookSrcTypeFromBookId(book.id);
        return novel;
    }

    public int getSrcType() {
        if (srcType <= 0) {
            // the id is prefixed with the source type, e.g. "9__..."
            int src_type = 0;
            // An id without "__", or with a non-numeric prefix, throws here. The exception is
            // caught and 0 is returned. A null id also ends in 0.
            try {
                String siteCode = this.id.substring(0, this.id.indexOf("__"));
                src_type = Integer.parseInt(siteCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return src_type;
        }
        return srcType;
    }

    public void resetUpdateFlag() {
        newChapterCount = 0;
    }

    /**
     * 同步书籍的更新状态，并设置成员新更新章节书籍数量的变量
     *
     * @param bookSrc
     */
    public void syncBookUpdateState(BBNovel bookSrc) {
        // Both sides go through getSrcType, so a book with no stored type is matched by the prefix
        // of its id.
        int srcType = getSrcType();

        //只处理相同srcType的书籍
        if (bookSrc.getSrcType() != srcType) return;

        // Source types other than the six listed leave newChapterCount as it was.
        switch (srcType) {
            case 9:
            case 4:
            case 5:
                // The answer is 0 when the counts match and -1 otherwise. For example, 120 here
                // against 125 in bookSrc gives -1, so isUpdate returns true.
                newChapterCount = this.chapter_count == bookSrc.chapter_count ? 0 : -1;
                break;
            case 3:
            case 8:
            case 7:
                // The reference check makes two null dates count as equal. The equals check then
                // clears the flag for equal strings held in different objects. A null date here
                // against a non-null one stays -1.
                newChapterCount = this.updateDate == bookSrc.updateDate ? 0 : -1;
                if (newChapterCount != 0 && bookSrc.updateDate != null && bookSrc.updateDate.equals(this.updateDate)) {
                    newChapterCount = 0;
                }
                break;
        }
    }

    public boolean isUpdate() {
        // Any nonzero value counts as an update, including the -1 set by syncBookUpdateState.
        return newChapterCount != 0;
    }
}
