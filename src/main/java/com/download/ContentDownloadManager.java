package com.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.brimeto.base.rank.BaseBook;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * The download service that LocalDownloadManagerService binds. It runs a DownloadServiceThread for
 * as long as it is bound and sends that thread's progress to every registered client.
 */
public class ContentDownloadManager extends Service {
	private final RemoteCallbackList<IDownloadStateCallBack> mCallBacks = new RemoteCallbackList<IDownloadStateCallBack>();
	private DownloadServiceThread mServiceThread;

	private final IContentDownloadManager.Stub mBinder = new IContentDownloadManager.Stub() {

		@Override
		public void addNewTask(String bookId, String bookName, String dirId, int chapterCount) {
			BaseBook book = new BaseBook();
			book.setBookId(bookId);
			book.setName(bookName);
			book.setDirId(dirId);
			book.setChapterCount(chapterCount);
			mServiceThread.addDownloadTask(new DownloadTask(book));
		}

		@Override
		public void deleteDownloadTask(String bookId) {
			mServiceThread.deleteDownloadTask(bookId);
		}

		@Override
		public RemoteDownloadState getDownloadState(String bookId) {
			return mServiceThread.getFirstTaskByBookId(bookId);
		}

		@Override
		public void registerCallBack(IDownloadStateCallBack callBack) {
			if (callBack != null)
				mCallBacks.register(callBack);
		}

		@Override
		public void unregisterCallBack(IDownloadStateCallBack callBack) {
			if (callBack != null)
				mCallBacks.unregister(callBack);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mServiceThread = new DownloadServiceThread(this, this);
		// The thread restarts its workers when the bus reports the network back (1537).
		HermesEventBus.getDefault().register(mServiceThread);
		mServiceThread.startWork();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		HermesEventBus.getDefault().unregister(mServiceThread);
		// Saves the books still downloading, so the next start resumes them.
		mServiceThread.stopWork();
		mCallBacks.kill();
		super.onDestroy();
	}

	/**
	 * Workers call these from their own threads; a RemoteCallbackList allows one broadcast at a
	 * time, hence the lock.
	 */
	void doBroadcastStateChanged(String bookId, int process, int max) {
		synchronized (mCallBacks) {
			int n = mCallBacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					mCallBacks.getBroadcastItem(i).onDownloadStateChanged(bookId, process, max);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mCallBacks.finishBroadcast();
		}
	}

	void doBroadcastFinished(String bookId, boolean isSuccess) {
		synchronized (mCallBacks) {
			int n = mCallBacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					mCallBacks.getBroadcastItem(i).onDownloadStateFinished(bookId, isSuccess);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mCallBacks.finishBroadcast();
		}
	}

	void doBroadcastDeleted(String bookId) {
		synchronized (mCallBacks) {
			int n = mCallBacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					mCallBacks.getBroadcastItem(i).onDownloadDeleted(bookId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mCallBacks.finishBroadcast();
		}
	}
}
