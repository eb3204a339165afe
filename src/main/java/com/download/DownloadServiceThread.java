/*
 * Runs a background download queue for book chapters on its own handler thread. Public calls post
 * messages to a handler on that thread, which loads saved books, adds or deletes sessions and, on
 * shutdown, saves unfinished books and quits. Two pool workers share one runnable: each waits on a
 * condition until the pending map holds a session, moves it to the downloading map, fetches every
 * uncached chapter and reports progress through the manager. One fair lock guards both maps, and a
 * volatile flag stops the workers.
 */
package com.download;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.api.client.ClientUserData;
import com.api.client.StaticsLogService;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.AndroidUtils;
import com.brimeto.base.utils.XMessage;
import com.braletor.ui.XApp;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class DownloadServiceThread extends HandlerThread {
	/**
	 * 第一次启动下载队列
	 */
	private final int MSG_LOAD = -1;
	/**
	 * 关闭下载服务
	 */
	private final int MSG_SAVE = -2;
	/**
	 * 暂停下载指定的书
	 */
	private final int MSG_PAUSE_BOOK = -3;
	/**
	 * 恢复下载指定的书
	 */
	private final int MSG_RESUME_BOOK = -4;
	/**
	 * 添加下载任务
	 */
	private final int MSG_ADD_TASK = -5;
	/**
	 * 删除下载任务
	 */
	private final int MSG_DELETE_TASK_BY_BOOKID = -6;
	private ExecutorService mThreadPool;
	/**
	 * 需要下载的信息队列
	 */
	private TreeMap<String, DownloadSession> mMessageQueue = new TreeMap<String, DownloadSession>();
	/**
	 * 正在下载的信息队列
	 */
	private Map<String, DownloadSession> mDownloadingQueue = new LinkedHashMap<String, DownloadSession>();
	private boolean isStarted = false;
	private Handler mWorkHandler = null;

	ContentDownloadManager downloadManager;

	/**
	 * Fair lock guarding both maps; the condition lets idle workers sleep until a task is added or
	 * downloading stops.
	 */
	private Lock lock = new ReentrantLock(true);
	private Condition mReadCondition = lock.newCondition();
	/**
	 * Sets the pool size and the number of worker loops started, and also the progress-broadcast
	 * threshold in the chapter loop.
	 */
	private final byte maxWordThreadCount = 2;
	/**
	 * 正在下载标志
	 */
	volatile boolean downloading = false;

	public DownloadServiceThread(Context context,
			ContentDownloadManager contentDownloadManager) {
		// The thread name and priority value 1 go to HandlerThread; the context argument is not
		// kept.
		super("t_download_service", 1);
		this.downloadManager = contentDownloadManager;
	};

	private Runnable mWorkRunnable = new Runnable() {

		// Rebuilds the pending list from the cached directory, keeping only chapters that are not
		// yet cached. If the directory read throws, this throws before the pending list changes.
		private void loadSessionDownloadChapters(DownloadSession session)
				throws UIException {
			// Collects ids of chapters that are not cached yet; these become the session's pending
			// list.
			List<String> cachedChapterIds = new ArrayList<String>();
			List<Chapter> directories = new ArrayList<Chapter>();
			try {
				directories.addAll(BookContentFetcherCollection.getContentFetcher(session.book.id).
						getDirectoryFromPrimaryCacheSync(session.book));
			} catch (DirectoryNotFoundException e) {
				e.printStackTrace();
				throw new UIException(String.valueOf(e.getMessage()));
			} catch (Exception e) {
				e.printStackTrace();
				throw new UIException(String.valueOf(e.getMessage()));
			}

			// Volumes are skipped, so the total counts chapters only; e.g. 2 volumes and 10
			// chapters with 4 cached give a total of 10 and 6 pending.
			int chatperCount = 0;
			for (Chapter cp : directories) {
				if (cp.isVolume())
					continue;
				chatperCount++;
				if (!BookContentFetcherCollection.hasCached(session.book, cp.id)) {
					cachedChapterIds.add(cp.getId());
				}
			}
			int count = cachedChapterIds.size();
			session.pendingChapterIds.clear();
			session.pendingChapterIds.addAll(cachedChapterIds);
			// Marks the state as downloading, then sets max to the total and process to total
			// minus pending (10 and 4 in the example above) before the broadcast.
			session.getDownloadStateData().downloading();
			session.updateStateData(chatperCount, count);
			if (downloadManager != null) {
				downloadManager.doBroadcastStateChanged(session.book.getId(),
						session.chapterCount - count, session.chapterCount);
			}
		}

		@Override
		public void run() {
			while (downloading) {
				DownloadSession session = null;
				lock.lock();
				try {
					// Waits only while the map is empty and the service is still running. After
					// waking, the map is checked again, because another worker may have taken the
					// session or the wake came from a stop.
					if (mMessageQueue.isEmpty() && downloading)
						mReadCondition.await();// 阻塞
					if (!mMessageQueue.isEmpty()) {
						session = mMessageQueue.remove(mMessageQueue.firstKey());// 得到第一个
						if (session != null && session.book != null) {
							mDownloadingQueue.put(session.book.getId(), session);
						} else {
							// continue still runs the finally block, so the lock is released
							// before the loop re-checks the flag.
							continue;
						}
					} else
						continue;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					lock.unlock();
				}
				// A session deleted after it was taken has already left both maps through the
				// delete handler, so it is dropped here with no further work.
				if (session != null && !session.isDelete()) {
					session.startDownload();
					int invalidCount = 0;
					try {
						loadSessionDownloadChapters(session);
					} catch (UIException e) {
						// A directory that could not be read counts as a failure, so the book is
						// not reported finished and its DB row stays.
						invalidCount++;
						e.printStackTrace();
					}
					List<String> cattpIds = new ArrayList<String>();
					// Works on a copy, so the session's pending list stays as loaded while this
					// loop consumes chapters.
					cattpIds.addAll(session.pendingChapterIds);
					int processCount = 0;
					// Pausing, deleting or stopping the service ends the loop between chapters;
					// the chapter in progress always completes first.
					while (downloading && !session.isPausing()
							&& !session.isDelete() && !cattpIds.isEmpty()) {
						// 开始下载Chapter
						String chapterId = cattpIds.remove(0);
						try {
							BookContentFetcherCollection.getChapterContentFromNetSync(session.book, chapterId);
							System.gc();
							// Progress is recounted from the copy, so a chapter that fails still
							// counts as processed.
							session.updateStateData(session.chapterCount,
									cattpIds.size());
						} catch (UIException e) {
							invalidCount++;
							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							invalidCount++;
						} catch (ChapterContentSyncException e) {
							e.printStackTrace();
							invalidCount++;
						} catch (BookOffLineException e) {
							e.printStackTrace();
							// Marking the book deleted ends the loop and routes it to the delete
							// branch below, which broadcasts the deletion and removes its DB row.
							session.delete();
							StaticsLogService.sendLog(ClientUserData.instanceForBookOffline(e.getBookId()));
							
							// 推送书籍已下线
							String bId = session.getBookId();
							String bName = session.book.getName();
							XMessage msg = XMessage.obtain(276);
							msg.obj = new String[] { bId, bName };
							HermesEventBus.getDefault().post(msg);
						}
						processCount++;
						// Progress is broadcast only once more than two chapters have been
						// processed; e.g. with 5 chapters, broadcasts follow the 3rd, 4th and 5th
						// but not the 1st and 2nd.
						if (processCount > maxWordThreadCount) {
							if (downloadManager != null && !session.isDelete())
								downloadManager.doBroadcastStateChanged(
										session.book.getId(), session.chapterCount
												- cattpIds.size(),
										session.chapterCount);
						}
					}
					if (session != null && session.isDelete()) {// 如果标记为移除 则放弃下载
						if (downloadManager != null)
							downloadManager.doBroadcastDeleted(
									session.getBookId());
						try {
							// 放弃下载需要把相关的内容从DB删除
							XApp.getInstance().getDBHelper().deleteDownloadBookById(session.book.getId());
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (continue4Session(session, true, invalidCount,
							cattpIds)) {
						// Both branches drop the copy; whether continue4Session returns true or
						// false, control goes back to the outer while, which re-checks the
						// downloading flag.
						cattpIds.clear();
						cattpIds = null;
						continue;
					} else {
						cattpIds.clear();
						cattpIds = null;
					}
				}
			}
		}
	};

	/**
	 * getLooper blocks until the thread has prepared its looper, so the handler exists before
	 * MSG_LOAD is sent. A second call while started does nothing.
	 */
	public void startWork() {
		if (!isStarted) {
			isStarted = true;
			super.start();
			Looper l = getLooper();
			if (l != null) {
				mWorkHandler = new DownloadWorkHandler(l, this);
				mWorkHandler.sendEmptyMessage(MSG_LOAD);
			}
		}
	}

	/**
	 * Shutdown runs later on the handler thread. downloadManager is cleared at once, so broadcasts
	 * from workers that are still running stop from this point.
	 */
	public void stopWork() {
		if (mWorkHandler != null) {
			mWorkHandler.sendEmptyMessage(MSG_SAVE);
		}
		isStarted = false;
		downloadManager = null;
	}

	/**
	 * Looks in the downloading map first, then in the pending map; deleted or unknown books give
	 * null. The returned object is the session's live state object.
	 */
	public RemoteDownloadState getFirstTaskByBookId(String bookId) {
		if (bookId == null)
			return null;
		DownloadSession firstTask = null;
		lock.lock();
		try {
			firstTask = mDownloadingQueue.get(bookId);
			if (firstTask == null) {
				firstTask = mMessageQueue.get(bookId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		if (firstTask == null || firstTask.isDelete()) {
			return null;
		}
		return firstTask.getDownloadStateData();
	}

	/**
	 * Tasks sent before startWork or after shutdown are dropped; otherwise they reach the handler
	 * thread after a 20 ms delay.
	 */
	public void addDownloadTask(DownloadTask task) {
		if (isStarted && mWorkHandler != null) {
			Message msg = Message.obtain(null, MSG_ADD_TASK, task);
			mWorkHandler.sendMessageDelayed(msg, 20);
		}
	}

	public void deleteDownloadTask(String bid) {
		if (isStarted && mWorkHandler != null) {
			Message msg = Message.obtain(null, MSG_DELETE_TASK_BY_BOOKID, bid);
			mWorkHandler.sendMessageDelayed(msg, 20);
		}
	}

	/**
	 * Runs every request on the service thread, so load, add, delete and save never overlap one
	 * another.
	 */
	private final class DownloadWorkHandler extends Handler {

		public DownloadWorkHandler(Looper looper, DownloadServiceThread thread) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			// Marks the session deleted and broadcasts at once; a worker holding that session
			// stops after its current chapter.
			case MSG_DELETE_TASK_BY_BOOKID:
				doDeleteTasksByBookId((String) msg.obj);
				ContentDownloadManager manager = downloadManager;
				if (manager != null)
					manager.doBroadcastDeleted((String) msg.obj);
				break;
			case MSG_ADD_TASK:
				doAddDownloadTask((DownloadTask) msg.obj);
				break;
			case MSG_SAVE:

				// Books still in the downloading map are written back to the DB so they reload on
				// the next MSG_LOAD; books that are only in the pending map are not inserted here.
				lock.lock();
				Set<String> msgIds = mDownloadingQueue.keySet();
				for (String msgId : msgIds) {
					DownloadSession session = mDownloadingQueue.get(msgId);
					if (session != null) {
						XApp.getInstance().getDBHelper().insertDownloadBook(session.book);// 将信息先插入队列
					}
				}
				// 先停止下载线程
				doStopDownload();
				// 清空所有队列
				mDownloadingQueue.clear();
				mMessageQueue.clear();
				// With the handler nulled, later add and delete calls become no-ops.
				mWorkHandler = null;
				lock.unlock();
				try {
					// quitSafely, available from API 18, lets messages that are already due run
					// before the looper stops; older versions quit at once.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
						quitSafely();
					else
						quit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case MSG_LOAD:
				doLoad();
				break;
			}
		}
	}

	private void doLoad() {
		// Every saved book becomes a pending session and gets a 0-of-100 broadcast before its
		// chapters are known.
		List<BaseBook> downloadBooks = XApp.getInstance().getDBHelper().loadAllDowloadBooks();// 一次性把需要下的创建
		if (downloadBooks != null && !downloadBooks.isEmpty()) {
			try {
				lock.lock();
				DownloadSession session = null;
				for (BaseBook bbNovel : downloadBooks) {
					if (bbNovel != null) {
						session = new DownloadSession(bbNovel);
						mMessageQueue.put(bbNovel.getId(), session);
						if (downloadManager != null)
							downloadManager.doBroadcastStateChanged(bbNovel.getId(),
									0, 100);
					}
				}
				lock.unlock();
			} catch (Exception e) {
			}
		}
		// Workers start only when the device is online; otherwise nothing downloads until
		// doStartDownload is called later, for example from the event handler below.
		if (AndroidUtils.isOnline(XApp.getInstance())) {
			doStartDownload();// 开始下载线程
		}
	}

	/**
	 * Synchronized with doStopDownload so the flag and the pool change together; calling it while
	 * already downloading does nothing. Both pool threads run the same runnable instance.
	 */
	private synchronized void doStartDownload() {
		if (!downloading) {
			downloading = true;
			mThreadPool = Executors.newFixedThreadPool(maxWordThreadCount);
			for (int i = 0; i < maxWordThreadCount; i++) {
				mThreadPool.execute(mWorkRunnable);
			}
		}
	}

	/**
	 * signalAll wakes workers parked in await so they see the cleared flag and leave their loops.
	 * shutdown lets the current chapter finish instead of interrupting it.
	 */
	private synchronized void doStopDownload() {
		if (downloading) {
			downloading = false;
			lock.lock();
			try {
				mReadCondition.signalAll();
			} finally {
				lock.unlock();
			}
			if (mThreadPool != null) {
				try {
					mThreadPool.shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		mThreadPool = null;
	}

	/**
	 * A book that is already pending or downloading reuses its session, so adding it again only
	 * re-broadcasts and wakes one worker. A session marked deleted is not revived.
	 */
	private void doAddDownloadTask(final DownloadTask task) {
		if (task == null || task.bbNovel == null) {
			return;
		}
		DownloadSession session = null;
		lock.lock();
		try {
			session = mMessageQueue.get(task.bbNovel.getId());// 如果队列中存在该书的下载记录就不再添加
			if (session == null) {
				session = mDownloadingQueue.get(task.bbNovel.getId());// 如果队列中存在该书的下载记录就不再添加
			}// 如果待下载队列和正在下载队列中都不存在，则需要将该书添加到下载队列清单中去
			if (session == null) {
				session = new DownloadSession(task.bbNovel);
				mMessageQueue.put(task.bbNovel.getId(), session);
			}
			if (!session.isDelete()) {
				task.mConsumed = false;
				if (downloadManager != null) {
					downloadManager.doBroadcastStateChanged(session.book.getId(),
							0, session.chapterCount);
				}
				// signal wakes one waiting worker, which is enough for one new session; the lock
				// must be held when calling it.
				mReadCondition.signal();// 在添加了任务后在唤醒工作线程
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		if (session != null && downloadManager != null)// 通知已经添加到列表中等待下载
			downloadManager.doBroadcastStateChanged(session.book.getId(), 0,
					session.chapterCount);
	}

	/**
	 * 当前书籍的章节处理完后收尾，返回是否继续下载
	 * 
	 * @param session
	 * @param deleteOnFinished
	 * @param invalidCount
	 *            无效的chapterId数量
	 * @param bookPendingChapters
	 *            待处理的chapterId列表
	 */
	private boolean continue4Session(DownloadSession session,
			boolean deleteOnFinished, int invalidCount,
			List<String> bookPendingChapters) {
		// An empty list means every chapter was tried or the directory load failed. A non-empty
		// list means the loop stopped early, so the session stays in the downloading map.
		if (bookPendingChapters.isEmpty()) { // finished or thrown error
			if (deleteOnFinished) {
				// Only a clean run removes the DB row. Any failure, such as 1 failed chapter out
				// of 10 or a failed directory read, keeps the row and reports finished with false.
				if (invalidCount == 0) { // finished all
					if (downloadManager != null)
						downloadManager.doBroadcastFinished(session.book.getId(),
								true);
					XApp.getInstance().getDBHelper()
							.deleteDownloadBookById(session.book.getId());
				} else if (invalidCount >= session.chapterCount) { // finished
																	// all
																	// ,
					// but invalid
					if (downloadManager != null)
						downloadManager.doBroadcastFinished(session.book.getId(),
								false);
				} else { // finished all, but invalid
					if (downloadManager != null)
						downloadManager.doBroadcastFinished(session.book.getId(),
								false);
				}
			}
			lock.lock();
			try {
				mDownloadingQueue.remove(session.book.getId());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
		// The return value is just the running flag; the caller loops back either way.
		return downloading;
	}

	/**
	 * Marks the session deleted as well as removing it, because a worker may still hold a
	 * reference and checks that flag between chapters.
	 */
	private void doDeleteTasksByBookId(String bid) {
		if (bid == null)
			return;
		lock.lock();
		try {
			DownloadSession session = mMessageQueue.remove(bid);
			if (session != null)
				session.delete();
			session = mDownloadingQueue.remove(bid);
			if (session != null)
				session.delete();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Runs on the main thread when the event bus posts an XMessage. Code 1537 starts the workers
	 * if they are not running; other codes are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handleMessage(XMessage message) {
		switch (message.what) {
		case 1537:
			doStartDownload();
			break;
		}
	}

}
