/*
 * Client-side bridge to the download manager service. Init creates one shared instance that binds
 * the service by action within the app's own package. Once connected, it registers a callback stub
 * whose three methods forward each event to every local listener. Calls made before the connection
 * arrives or after it drops do nothing or return null. Destroy clears the listeners, unregisters
 * the callback, unbinds and drops the shared instance.
 */
package com.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.brimeto.base.rank.BaseBook;
import com.braletor.ui.XApp;

import java.util.ArrayList;
import java.util.List;

public class LocalDownloadManagerService {
	private boolean isBinded = false;
	/**
	 * Null until onServiceConnected and again after a disconnect; every remote call checks it
	 * first.
	 */
	IContentDownloadManager remoteManager = null;
	final IDownloadStateCallBack stateCallBack = new IDownloadStateCallBack.Stub() {

		@Override
		public void onDownloadStateChanged(String bookId, int max, int process)
				throws RemoteException {
			// Listeners are called while the list lock is held, so adding or removing listeners
			// from other threads waits until the dispatch ends.
			synchronized (mCallBackList) {
				for (LoalDownloadCallBack loalDownloadCallBack : mCallBackList) {
					loalDownloadCallBack.onDownloadStateChanged(bookId, max,
							process);
				}
			}
		}

		@Override
		public void onDownloadStateFinished(String bookId, boolean isSuccess)
				throws RemoteException {
			synchronized (mCallBackList) {
				for (LoalDownloadCallBack loalDownloadCallBack : mCallBackList) {
					loalDownloadCallBack.onDownloadStateFinished(bookId,
							isSuccess);
				}
			}
		}

		@Override
		public void onDownloadDeleted(String bookId)
				throws android.os.RemoteException {
			synchronized (mCallBackList) {
				for (LoalDownloadCallBack loalDownloadCallBack : mCallBackList) {
					loalDownloadCallBack.onDownloadDeleted(bookId);
				}
			}
		}

	};
	private List<LoalDownloadCallBack> mCallBackList = new ArrayList<LoalDownloadCallBack>();
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder localBinder) {
			// If registering the callback fails, the connection is kept but no events reach local
			// listeners.
			remoteManager = IContentDownloadManager.Stub
					.asInterface(localBinder);
			try {
				remoteManager.registerCallBack(stateCallBack);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Only the proxy is dropped and the binding stays, so the system may reconnect, and
			// onServiceConnected then registers the callback again.
			remoteManager = null;
		}
	};
	Context context;

	public LocalDownloadManagerService(Context context) {
		this.context = context;
	}

	public static LocalDownloadManagerService localDownloadManagerService;

	/**
	 * Synchronized so that only one instance is created and bound; later calls while it exists do
	 * nothing.
	 */
	public static synchronized void Init() {
		if (localDownloadManagerService == null) {
			localDownloadManagerService = new LocalDownloadManagerService(
					XApp.getInstance().getApplicationContext());
			localDownloadManagerService.start();
		}
	}

	/**
	 * The field is cleared even if it was already null, so Instance returns null afterwards.
	 */
	public static synchronized void Destroy() {
		if (localDownloadManagerService != null) {
			localDownloadManagerService.destroy();
		}
		localDownloadManagerService = null;
	}

	public static LocalDownloadManagerService Instance() {
		return localDownloadManagerService;
	}

	/**
	 * Ignored when Init has not run or after Destroy; the same holds for register.
	 */
	public static void unregister(LocalDownloadManagerService.LoalDownloadCallBack downloadCallBack) {
		final LocalDownloadManagerService manager = Instance();
		if (manager != null)
			manager.removeListener(downloadCallBack);
	}

	public static void register(LoalDownloadCallBack downloadCallBack) {
		final LocalDownloadManagerService manager = Instance();
		if (manager != null)
			manager.addLocalListener(downloadCallBack);
	}

	/**
	 * Removing first keeps a listener from appearing twice and moves it to the end of the dispatch
	 * order.
	 */
	public void addLocalListener(LoalDownloadCallBack downloadCallBack) {
		if (downloadCallBack == null)
			return;
		synchronized (mCallBackList) {
			mCallBackList.remove(downloadCallBack);
			mCallBackList.add(downloadCallBack);
		}
	}

	public void removeListener(
			LoalDownloadCallBack downloadCallBack) {
		if (downloadCallBack == null)
			return;
		synchronized (mCallBackList) {
			mCallBackList.remove(downloadCallBack);
		}
	}

	public void start() {
		try {
			bindDownloadService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void destroy() {
		synchronized (mCallBackList) {
			mCallBackList.clear();
		}
		try {
			unBindAndStopDownloadService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With the context dropped, start can no longer bind on this instance.
		context = null;
	}

	public RemoteDownloadState getDownloadState(String bookId) {
		if (remoteManager != null) {
			try {
				return remoteManager.getDownloadState(bookId);
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public void deleteDownloadTask(String bookId) {
		if (remoteManager != null) {
			try {
				remoteManager.deleteDownloadTask(bookId);// delete task
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the book id, name, directory id and chapter count to the remote manager; nothing
	 * happens if it is not connected.
	 */
	public void startDownloadBook(BaseBook bookInfo) {
		if (bookInfo == null) {
			return;
		}
		if (remoteManager != null) {
			try {

				// 添加下载任务
				remoteManager.addNewTask(bookInfo.getId(), bookInfo.getName(),bookInfo.dirId,bookInfo.chapter_count);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The flag is set once bindService has been called, so repeated start calls do not bind again.
	 */
	private void bindDownloadService() {
		if (this.isBinded)
			return;
		Intent mIntent = new Intent();
		mIntent.setAction("com.download.ContentDownloadManager");
		mIntent.setPackage(XApp.getInstance().getAppPackName());
		context.bindService(mIntent, this.mConnection,
				Context.BIND_AUTO_CREATE);
		this.isBinded = true;
	}

	/**
	 * The callback is unregistered before unbinding so the remote side stops calling into this
	 * process; failures there are ignored.
	 */
	private void unBindAndStopDownloadService() {
		if (this.isBinded) {
			this.isBinded = false;

			if (remoteManager != null) {
				try {
					remoteManager.unregisterCallBack(stateCallBack);
				} catch (Exception e) {
				}
			}
			try {
				if (mConnection != null)
					context.unbindService(this.mConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Implemented by listeners that want download events; register adds one through the shared
	 * instance.
	 */
	public interface LoalDownloadCallBack {
		void onDownloadStateChanged(String bookId, int max, int process);

		void onDownloadStateFinished(String bookId, boolean isSuccess);

		void onDownloadDeleted(String bookId);
	}
}
