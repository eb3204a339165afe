/*
 * Queues client log records in memory, stores them in the local database and uploads stored rows
 * to the server in batches on two background threads. A caller's record goes into a save queue;
 * the save thread writes it with the DAO and then puts a timestamped token into the post queue.
 * The post thread takes each token and runs a full upload pass, deleting each batch once the
 * server accepts it. init must run before anything else, because every entry point silently
 * ignores calls until it has completed.
 */
package com.api.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.api.exception.NetErrorException;
import com.api.exception.UIException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.braletor.ui.XApp;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;

public class StaticsLogService {

	private static final String TAG = "StaticsLogService";
	private static StaticsLogService sInstance;

	private Context mContext;
	private Dao<ClientUserData, Integer> mLogDao;

	private boolean mIsInited = false;

	private BlockingQueue<Object> mSaveQueue;
	private ExecutorService mSaveService;

	private BlockingQueue<String> mPostQueue;
	private ExecutorService mPostService;

	private boolean mRunning = false;

	private static Handler mMainHandler;


	private static class DumpPackData {
		List<ClientUserData> pendingLogs = new ArrayList<ClientUserData>();
	}

	final private static String TYPE_CRASH = "Crash:";
	final private static String TYPE_ACTION = "Action:";
	final private static String END_TRUE = ":true";

	public static final int LIMIT_SIZE_DEFAULT = 10;
	/**
	 * Static, so a change through setLimitSize applies to every batch the service uploads.
	 */
	private static int LIMIT_SIZE = LIMIT_SIZE_DEFAULT;

	/**
	 * The handler is bound to the main looper so that init can schedule its delayed first upload
	 * from any calling thread.
	 */
	private StaticsLogService() {
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	public synchronized static StaticsLogService getInstance() {
		if (sInstance == null) {
			sInstance = new StaticsLogService();
		}

		return sInstance;
	}

	/**
	 * 设置每次批量提交的大小，默认10条。请根据App的流量合理大小，流量少的就小一些，流量大的就大一些。 注意：在流量小的情况下，设置值过大，会导致提交信息始终不被发送。
	 */
	public void setLimitSize(int limitSize) {
		LIMIT_SIZE = limitSize;
	}

	public int getLimitSize() {
		return LIMIT_SIZE;
	}

	/**
	 * 启动后台保存和发送服务，并在一秒后请求Crash和Action的提交。
	 */
	public void init(Context ctx) {
		// Later calls return here, so a second init with another context keeps the first setup.
		if (mIsInited) {
			return;
		}
		mContext = ctx.getApplicationContext();
		mLogDao = XApp.getInstance().getDBHelper().getLogDao();
		mRunning = true;

		// 保存数据
		mSaveQueue = new ArrayBlockingQueue<Object>(10);
		mSaveService = Executors.newSingleThreadExecutor(new ThreadFactory() {

			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "static-log-service#save");
				thread.setPriority(Thread.NORM_PRIORITY - 1);
				return thread;
			}
		});
		mSaveService.execute(saveRunnable);

		// 发送数据
		mPostQueue = new ArrayBlockingQueue<String>(30);
		mPostService = Executors.newSingleThreadExecutor(new ThreadFactory() {

			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "static-log-service#post");
				thread.setPriority(Thread.NORM_PRIORITY - 1);
				return thread;
			}
		});

		mPostService.execute(postRunnable);

		// Runs one second later, after mIsInited has become true below; without the delay the
		// guards in offerCrash and offerAction would discard both tokens.
		mMainHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				offerCrash();
				offerAction();
			}
		}, 1000);

		mIsInited = true;
	}

	/**
	 * The token is only a wake-up signal for the post thread, which never reads its text, so crash
	 * and action tokens start the same full upload.
	 */
	private void offerCrash() {
		if (mIsInited) {
			mPostQueue.offer(TYPE_CRASH + System.currentTimeMillis());
		}
	}

	private void offerAction() {
		offerAction(false);
	}

	/**
	 * For example, an immediate request yields a token such as "Action:<millis>:true". offer on
	 * the 30-slot post queue drops the token when it is full.
	 */
	private void offerAction(boolean isPostNow) {
		if (mIsInited) {
			String data = TYPE_ACTION + System.currentTimeMillis();
			if (isPostNow)
				data += END_TRUE;
			mPostQueue.offer(data);
		}
	}

	private boolean isAction(String data) {
		return data != null && data.startsWith(TYPE_ACTION);
	}

	/**
	 * 将日志加入保存队列
	 */
	public void sendTheLog(ClientUserData cont) {
		// The loop body always returns on its first pass: the record is dropped if it is null or
		// init has not run, and otherwise it is offered without blocking.
		while (true) {
			if (cont == null || !mIsInited) {
				return;
			}
			mSaveQueue.offer(cont);
			return;
		}
	}

	public void sendTheLog(ClientUserData data, boolean sysAndPost) {
		if (data == null || !mIsInited) {
			return;
		}
		if (sysAndPost) {
			// Only one reference is kept, so a later call replaces an earlier pending record; the
			// save thread matches it by identity, not equals.
			mPostNowItem = data;
		}
		mSaveQueue.offer(data);

	}

	// 保存后需要立刻提交的条目
	private ClientUserData mPostNowItem;

	private void postLogNow() {
		offerAction(true);
	}

	/**
	 * 开始提交
	 * 
	 * @param items
	 * @return true, 提交成功，并从DB中删除这些条目
	 * @throws JSONException
	 * @throws UnsupportedEncodingException
	 * @throws UIException
	 */
	private boolean postLogs(List<ClientUserData> items) throws JSONException, UnsupportedEncodingException, UIException {
		boolean isSuccess = false;
		// Deletion uses the same in-memory objects that were sent, so only rows the server
		// accepted are removed and failed rows stay for a later pass.
		if (APIUtil.reportBookError(items)) {
			isSuccess = true;
			deleteClientBookDatas(items);
		}
		return isSuccess;
	}

	/**
	 * 用于一次性提交多条log的场景
	 */
	private void postAllLogs() {
		List<ClientUserData> allLogs = null;
		try {
			allLogs = getClientBookDatas();
			if (allLogs != null) {
				List<ClientUserData> tempItems = new ArrayList<ClientUserData>();
				// Worked case with LIMIT_SIZE 10 and 25 stored rows: two batches of 10 are taken
				// from the front, then the remaining 5 go in one final call. A rejected batch is
				// not retried in this pass.
				while (allLogs.size() >= LIMIT_SIZE) {
					tempItems.clear();
					for (int i = 0; i < LIMIT_SIZE; i++) {
						tempItems.add(allLogs.remove(0));
					}
					postLogs(tempItems);
				}

				if (allLogs.size() > 0 && allLogs.size() < LIMIT_SIZE) {
					postLogs(allLogs);
				}
			}

			// An exception from any batch skips the remaining batches; their rows stay in the
			// database and are sent on the next token.
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NetErrorException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (UIException e) {
			e.printStackTrace();
		} finally {
			if (allLogs != null) {
				allLogs.clear();
			}
		}
	}

	/**
	 * 提交数据库中的clientbookdata
	 * 
	 * @param isPostAllItems
	 *            true:提交所有
	 */
	private void postClientBookDatas(boolean isPostAllItems) {
		if (isPostAllItems) {
			postAllLogs();
		} else {
			List<ClientUserData> items = null;

			try {
				// This path sends only a full batch of exactly LIMIT_SIZE rows, and after a
				// success it queues another token so the next batch is drained.
				items = getClientBookDatas(LIMIT_SIZE);
				if (items != null && (items.size() == LIMIT_SIZE)) {
					boolean isPostSuccess = postLogs(items);
					if (isPostSuccess) {
						offerAction();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NetErrorException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (UIException e) {
				e.printStackTrace();
			} finally {
				if (items != null) {
					items.clear();
				}
			}
		}
	}

	/**
	 * 发送日志
	 */
	public static void sendLog(ClientUserData data) {
		if (data == null) {
			return;
		}
		getInstance().sendTheLog(data);

	}

	/**
	 * 保存日志并立即发送
	 */
	public static void sendLogNow(ClientUserData data) {
		if (data == null) {
			return;
		}

		getInstance().sendTheLog(data, true);

	}

	private void saveClientBookData(ClientUserData data) {
		if (mLogDao == null || data == null) {
			return;
		}
		try {
			// createOrUpdate replaces a row with the same id instead of adding a duplicate.
			mLogDao.createOrUpdate(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * limit 数据库取得的数据在SQLITE中的条数
	 * 
	 * @return ClientUserData
	 */
	private List<ClientUserData> getClientBookDatas(long limit) {
		// Returns null when there is no DAO or the query fails, which callers treat as nothing to
		// send.
		List<ClientUserData> items = null;
		if (mLogDao == null) {
			return items;
		}

		try {
			QueryBuilder<ClientUserData, Integer> queryBuilder = mLogDao.queryBuilder();
			queryBuilder.limit(limit);
			items = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return items;
	}

	/**
	 * 取得数据库中的所有ClientBookData条目
	 */
	private List<ClientUserData> getClientBookDatas() {
		List<ClientUserData> items = null;
		if (mLogDao == null) {
			return items;
		}

		try {
			items = mLogDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return items;
	}

	/**
	 * 传入的List<ClientBookData> 是之前查询时保存的List, 本方法不再次对数据查询。
	 */
	private void deleteClientBookDatas(List<ClientUserData> items) {
		if (mLogDao == null || items == null || items.isEmpty()) {
			return;
		}

		try {
			mLogDao.delete(items);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private Runnable saveRunnable = new Runnable() {

		@Override
		public void run() {
			// Each saved record triggers an upload pass; the record that sendLogNow stored gets
			// the ":true" token.
			while (mRunning) {
				Object data = null;
				try {
					data = mSaveQueue.take();
					if (data instanceof ClientUserData) {
						ClientUserData cont = (ClientUserData) data;
						saveClientBookData(cont);
						if(mPostNowItem == data){
							offerAction(true);
						} else {
							offerAction();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (data != null) {
						// take already removed the element, so this drops one more queued element
						// equal to it, if there is one.
						mSaveQueue.remove(data);
					}
				}
			}
		}

	};
	private Runnable postRunnable = new Runnable() {
		@Override
		public void run() {
			while (mRunning) {
				String data = null;
				try {
					data = mPostQueue.take();
					// The token's content is ignored, and every pass uploads all stored rows;
					// removing an equal duplicate token below keeps two identical tokens from
					// starting two passes.
					postClientBookDatas(true);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					if (data != null) {
						mPostQueue.remove(data);
					}
				}
			}
		}
	};
}
