package com.download;

/**
 * Download progress sent by ContentDownloadManager to each registered client.
 */
interface IDownloadStateCallBack {
    void onDownloadStateChanged(String bookId, int process, int max);

    void onDownloadStateFinished(String bookId, boolean isSuccess);

    void onDownloadDeleted(String bookId);
}
