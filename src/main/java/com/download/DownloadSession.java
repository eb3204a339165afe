/*
 * Holds one book's download job: the book, the ids of chapters still to fetch, the chapter total,
 * a volatile state byte, and a progress object that the download thread updates and exposes to
 * callers.
 */
package com.download;

import com.brimeto.base.rank.BaseBook;

import java.util.LinkedList;
import java.util.List;

/**
 * 下载任务
 */
public class DownloadSession {
    //field : __________________BEGIN__________________________//
    /**
     * The book
     */
    BaseBook book;
    /**
     * Chapter need to download
     */
    List<String> pendingChapterIds = new LinkedList<String>();
    /**
     * the chapter count
     */
    int chapterCount = 0;
    //field : __________________END__________________________//

    //status:* : __________________BEGIN__________________________//
    private volatile byte downloadState = -1;
    /**
     * The initial state -1 matches none of these, so a new session returns false from every
     * is-check until startDownload or another setter runs.
     */
    private final static byte downloadWaiting=0;
    private final static byte downloadDownloading = 1;
    private final static byte downloadPausing = 2;
    private final static byte delete = 3;
//status:* : __________________END__________________________//

    private final RemoteDownloadState mStateData = new RemoteDownloadState();
    public DownloadSession(BaseBook book) {
        this.book = book;
    }

    /**
     * @return the bookid
     */
    public String getBookId() {
        return book.id;
    }

    public boolean isWaiting() {
        return downloadState == downloadWaiting;
    }

    public boolean isPausing() {
        return downloadState == downloadPausing;
    }

    public boolean isDownloading() {
        return downloadState == downloadDownloading;
    }

    public void startDownload() {
        this.downloadState = downloadDownloading;
    }

    /**
     * Called from other threads; the volatile field makes the change visible to a worker that
     * checks isPausing between chapters.
     */
    public boolean pause() {
        this.downloadState = downloadPausing;
        return true;
    }

    public boolean resume() {
        this.downloadState = downloadWaiting;
        return true;
    }

    public boolean delete(){
        downloadState  = delete;
        return true;
    }
    public boolean isDelete(){
        return downloadState == delete;
    }

    /**
     * @return the DownloadStateData
     */
    public RemoteDownloadState getDownloadStateData() {
        return mStateData;
    }


    /**
     * Sets the total and derives progress as total minus pending; e.g. 12 chapters with 5 pending
     * give max 12 and process 7.
     */
    public void updateStateData(int chapterCount,int chapterPendingCount){
        this.chapterCount = chapterCount;
        this.mStateData.max = chapterCount;
        this.mStateData.process = chapterCount - chapterPendingCount;
    }

    @Override
    public boolean equals(Object o) {
        // Sessions are equal when their books are equal; a session whose book is null equals only
        // itself.
        if(o==this)return true;
        if(o instanceof DownloadSession){
            DownloadSession session = (DownloadSession)o;
            if(session!=null && session.book!=null){
                return session.book.equals(book);
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the book, matching equals; without a book it falls back to the identity hash.
        return book!=null?book.hashCode():super.hashCode();
    }
}
