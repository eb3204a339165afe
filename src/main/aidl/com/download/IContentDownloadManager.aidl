package com.download;

import com.download.RemoteDownloadState;
import com.download.IDownloadStateCallBack;

/**
 * Binder interface of ContentDownloadManager, used by LocalDownloadManagerService.
 */
interface IContentDownloadManager {
    void addNewTask(String bookId, String bookName, String dirId, int chapterCount);

    void deleteDownloadTask(String bookId);

    RemoteDownloadState getDownloadState(String bookId);

    void registerCallBack(IDownloadStateCallBack callBack);

    void unregisterCallBack(IDownloadStateCallBack callBack);
}
