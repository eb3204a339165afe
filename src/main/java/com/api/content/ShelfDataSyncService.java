/*
 * Keeps an in-memory list of shelf books mirrored against the local database, plus a set of paid
 * book ids, behind static methods that forward to one instance made by Init and do nothing (or
 * return an empty result) before then. Load registers the instance on the event bus, fills the
 * list from the database and can start a ShelfSyncWorkThread. That thread later calls back into
 * syncShelfData and syncShelfBookCallBack, which fetch fresh book data, keep the stored reading
 * progress and rewrite the database and list. List and paid-set changes run under the instance
 * lock; sign-in and sign-out wipe the database, the list and the paid set.
 */
package com.api.content;

import android.text.TextUtils;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.api.bb.BBNovel;
import com.api.bb.XWorkFavBook;
import com.api.exception.UIException;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.XMessage;
import com.braletor.api.beans.AppUser;
import com.braletor.content.AccountSyncService;
import com.braletor.db.XWorksDBHelper;
import com.braletor.ui.XApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * 书架数据同步服务
 *
 */
public class ShelfDataSyncService {

    /**
     * 缓存的书籍列表,用以同步书架更新
     */
    private final List<XWorkFavBook> mFavBooks = new LinkedList<>();
    /**
     * Read from AccountSyncService at construction, replaced on sign-in and cleared on sign-out;
     * paid-book additions are dropped while it is null.
     */
    private AppUser mCurrentAppUser;
    /**
     * Null until Init; every static entry point checks it first.
     */
    private static ShelfDataSyncService mInstance;
    /**
     * Seeded from the current user's payedBookIds at construction, replaced wholesale by
     * updatePayedBooks and emptied on sign-in and sign-out.
     */
    private final Set<String> mPayedBooks = new HashSet<>();

    /**
     * Created by load when autoSync is set, or on demand by syncBook.
     */
    ShelfSyncWorkThread workThread;
    /**
     * Makes load run once per instance; Destroy does not reset it, so only a new instance from
     * Init can load again.
     */
    private boolean isInited = false;

    private ShelfDataSyncService() {
        init();
    }

    /**
     * Each call replaces the instance without destroying the previous one.
     */
    public static final synchronized void Init() {
        mInstance = new ShelfDataSyncService();
    }


    public static void Load(boolean autoSync) {
        if (mInstance != null)
            mInstance.load(autoSync);
    }

    /**
     * isInited is set before anything else, so a second call returns at once even with a different
     * autoSync value.
     */
    private synchronized final void load(boolean autoSync) {
        if (isInited) {
            return;
        }
        isInited = true;
        HermesEventBus.getDefault().register(this);

        XWorksDBHelper dbHelper = XApp.getInstance().getDBHelper();
        final List<XWorkFavBook> books = new ArrayList<>();
        books.addAll(dbHelper.loadAllFavReadings());
        // The database rows are appended to the list, which is not cleared first.
        mFavBooks.addAll(books);

        if (autoSync) {
            // The old thread is stopped first; stopWork queues the message that quits its looper.
            if (workThread != null) {
                workThread.stopWork();
            }
            workThread = null;
            workThread = new ShelfSyncWorkThread();
            workThread.startWork();
        }
    }


    /**
     * 是否是付费书籍
     * @param bookId 书籍id
     * @return
     */
    public static final boolean isPayedBook(String bookId) {
        // Before Init every book counts as unpaid.
        if (mInstance != null)
            return mInstance.mPayedBooks.contains(bookId);
        return false;
    }


    /**
     * 付费之后添加付费书籍id
     * @param bookId 书籍id
     */
    public static final void addPayedBook(String bookId) {
        if (mInstance != null)
            mInstance.doAddPayedBook(bookId);
    }

    /**
     * 向缓存和数据库添加书籍数据
     */
    public static final void addFavBooks(XWorkFavBook favBook) {
        if (mInstance != null) {
            mInstance.addFavBook(favBook);
        }
    }


    /**
     * Hands out a new ArrayList each call, so callers can change it without touching the paid set.
     */
    public static final List<String> getPayedBookIds() {
        if (mInstance != null) {
            return new ArrayList<>(mInstance.doGetPayedBookIds());
        }
        return new ArrayList<>();
    }

    public static final void deleteBook(XWorkFavBook favBook) {
        if (mInstance != null) {
            mInstance.doDeleteBook(favBook);
        }
    }

    public static final void clear() {
        if (mInstance != null) {
            mInstance.doClear();
        }
    }

    /**
     * Gets a copy from getCacheFavBooks, or an empty list before Init.
     */
    public static final List<XWorkFavBook> getFavBooks() {
        if (mInstance != null) {
            return mInstance.getCacheFavBooks();
        }
        return new ArrayList<>();
    }


    public static final void onLoginSuccess(AppUser appUser) {
        if (mInstance != null) {
            mInstance.doSignInSuccess(appUser);
        }
    }

    public static final void onSignOutSuccess() {
        if (mInstance != null) {
            mInstance.doSignOutSuccess();
        }
    }


    @Subscribe(threadMode = ThreadMode.POSTING)
    public void handleMessage(XMessage msg) {
        // For messages 261 and 275 the list is rebuilt from the database under the lock, and 257
        // is posted after the lock is released.
        if (msg.what == 261 || msg.what == 275) {
            synchronized (this) {
                try {
                    mFavBooks.clear();
                    // The list was cleared first, so if loading throws it stays empty until the
                    // next reload.
                    mFavBooks.addAll(XApp.getInstance().getDBHelper().loadAllFavReadings());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            HermesEventBus.getDefault().post(XMessage.obtain(257));
        }
    }


    public static final void Destroy() {
        if (mInstance != null) {
            mInstance.destroy();
        }
    }

    /**
     * With no signed-in user the id is not recorded anywhere; otherwise it goes into the local set
     * and the user's list, and the user is saved through update with a listener whose done body is
     * empty.
     */
    private synchronized void doAddPayedBook(String bookId) {
        if (mCurrentAppUser == null) {
            return;
        }
        mPayedBooks.add(bookId);

        mCurrentAppUser.payedBookIds.add(bookId);
        mCurrentAppUser.update(new UpdateListener() {
            @Override
            public void done(BmobException e) {

            }
        });
    }

    /**
     * Only the database is cleared; the in-memory list keeps its entries until the next reload.
     */
    private synchronized void doClear() {
        XApp.getInstance().getDBHelper().clear();
    }


    /**
     * Returns the set itself; getPayedBookIds is what copies it.
     */
    private synchronized Set<String> doGetPayedBookIds() {
        return mPayedBooks;
    }

    private synchronized void doSignInSuccess(AppUser loadAppUser) {
        if(mCurrentAppUser != null){
            if(!mCurrentAppUser.getUid().equals(loadAppUser.getUid())){
                mCurrentAppUser = null;
            }
        }

        // Database, list and paid set are emptied before the new user is stored; the paid set is
        // not reseeded from the new user's payedBookIds here, unlike init.
        XApp.getInstance().getDBHelper().clear();
        mFavBooks.clear();
        mPayedBooks.clear();

        mCurrentAppUser = loadAppUser;
        HermesEventBus.getDefault().post(XMessage.obtain(1025));

        // 1025 is posted before 1026.
        HermesEventBus.getDefault().post(XMessage.obtain(1026));
    }


    /**
     * Same wipe as sign-in, then posts 257 and 275 instead of the sign-in messages.
     */
    private synchronized void doSignOutSuccess() {
        if (mCurrentAppUser != null) {
            mCurrentAppUser = null;
        }

        XApp.getInstance().getDBHelper().clear();
        mFavBooks.clear();
        mPayedBooks.clear();

        HermesEventBus.getDefault().post(XMessage.obtain(257));
        HermesEventBus.getDefault().post(XMessage.obtain(275));
    }

    /**
     * Runs from the constructor, so Init already holds the signed-in user and their paid ids
     * before Load is called.
     */
    private synchronized void init() {
        mCurrentAppUser = AccountSyncService.getAppUser();

        if (null != mCurrentAppUser) {
            mPayedBooks.addAll(mCurrentAppUser.payedBookIds);
        }
    }

    /**
     * Unregisters from the bus and stops the thread; it does not clear the list or reset isInited.
     */
    private void destroy() {
        HermesEventBus.getDefault().unregister(this);
        if (workThread != null) {
            workThread.stopWork();
        }
        workThread = null;
    }


    /**
     * Returns a copy taken under the lock. Callers do not see later changes to the cache.
     */
    private synchronized List<XWorkFavBook> getCacheFavBooks() {
        return new ArrayList<>(mFavBooks);
    }


    /**
     * Removing and re-adding moves the book to the end of the list, with the match made by
     * XWorkFavBook.equals; cache [A, B, C] plus B gives [A, C, B], with B's read time set to now.
     */
    private synchronized void addFavBook(XWorkFavBook fav) {
        if (fav == null)
            return;

        mFavBooks.remove(fav);
        fav.setLastReadTime(System.currentTimeMillis());
        mFavBooks.add(fav);

        XApp.getInstance().getDBHelper().createOrUpdateFavReadBook(fav);

        XMessage message = XMessage.obtain(257);
        HermesEventBus.getDefault().post(message);
        XMessage message1 = XMessage.obtain(275);
        HermesEventBus.getDefault().post(message1);
    }

    /**
     * Removes from the list and deletes the database row, then posts the same two messages as
     * addFavBook.
     */
    private synchronized void doDeleteBook(XWorkFavBook fav) {
        if (fav == null)
            return;
        mFavBooks.remove(fav);
        XApp.getInstance().getDBHelper().deleteBookById(fav);

        XMessage message = XMessage.obtain(257);
        HermesEventBus.getDefault().post(message);
        XMessage message1 = XMessage.obtain(275);
        HermesEventBus.getDefault().post(message1);
    }

    /**
     * The given ids replace the whole set rather than being merged into it.
     */
    public synchronized void updatePayedBooks(Set<String> paidBookIdsSet) {
        mPayedBooks.clear();
        mPayedBooks.addAll(paidBookIdsSet);
    }

    /**
     * 更新已充值的书籍列表
     * @param paidBookIdsSet 已充值的书籍列表
     */
    public static void doUpdatePayedBooks(Set<String> paidBookIdsSet) {
        if (mInstance != null)
            mInstance.updatePayedBooks(paidBookIdsSet);
    }

    /**
     * 同步书架列表的书籍状态
     */
    public static void syncShelfData() {
        if (mInstance != null) {
            mInstance.doSyncShelfData();
        }
    }

    /**
     * 同步单一书籍状态的回调
     *
     * @param bookId 书籍id
     * @param dirId  书籍的dirId
     */
    public static void syncShelfBookCallBack(String bookId, String dirId) {
        if (mInstance != null) {
            mInstance.doSyncShelfBook(bookId, dirId);
        }
    }

    /**
     * 同步书籍数据
     *
     * @param bookId 书籍id
     * @param dirId  书籍的dirId
     */
    public static void doSyncBook(String bookId, String dirId) {
        if (mInstance != null) {
            mInstance.syncBook(bookId, dirId);
        }
    }

    /**
     * Starts a work thread if none exists, then hands the book to it, where the sync runs after
     * the thread's two-minute delay.
     */
    private void syncBook(String bookId, String dirId) {
        if (workThread == null) {
            if (workThread != null)
                workThread.stopWork();

            workThread = null;
            workThread = new ShelfSyncWorkThread();
            workThread.startWork();
        }

        if (workThread != null) {
            workThread.doSyncShelfBook(bookId, dirId);
        }
    }

    /**
     * Books are fetched one by one without holding the lock, so the network work does not block
     * the other synchronized methods; only the final merge takes the lock.
     */
    public void doSyncShelfData() {
        List<XWorkFavBook> favBooks = XApp.getInstance().getDBHelper().loadAllFavReadings();
        List<XWorkFavBook> syncList = new LinkedList<>();

        for (XWorkFavBook favBook : favBooks) {
            BBNovel book = null;
            BaseBook bookTemp = new BaseBook();
            bookTemp.setBookId(favBook.getBookId());
            BaseBookContentFetcher contentFetcher = BookContentFetcherCollection.getContentFetcher(bookTemp);
            try {
                // Only UIException is caught here; any other exception from getBook leaves this
                // method.
                book = contentFetcher.getBook(favBook.getBookId(), favBook.dirId);
            } catch (UIException e) {
                e.printStackTrace();
            }

            if (book != null) {
                // Finished books are skipped, as are books whose fetch returned null.
                if (!book.isFinished) {
                    // The cached copy, when present, is handed to syncBookUpdateState before
                    // isUpdate is read.
                    BBNovel cacheBook = XApp.getInstance().getDBHelper().getCacheBook(favBook.getBookId());
                    if (cacheBook != null) {
                        book.syncBookUpdateState(cacheBook);
                    }

                    if (book.isUpdate()) {
                        contentFetcher.clearCacheDir(bookTemp);
                    }

                    XApp.getInstance().getDBHelper().syncCacheBook(book);

                    // A fresh record is built from the fetched book, and the reading progress of
                    // the stored row is copied onto it.
                    XWorkFavBook newFav = XWorkFavBook.createFromFullBook(book);
                    //复制老数据中阅读进度等
                    newFav.setLastReadChapterId(favBook.getLastReadChapterId());
                    newFav.setLastReadChapterName(favBook.getLastReadChapterName());
                    newFav.setLastReadTime(favBook.getLastReadTime());
                    newFav.setReadOffset(favBook.getReadOffset());
                    newFav.setReadPercent(favBook.getReadPercent());
                    //设置新章节数目
                    newFav.setNewChapterCount(book.newChapterCount);

                    syncList.add(newFav);
                }
            }
        }

        // The table is rebuilt from the books it holds now, taking the synced record from
        // syncList where there is one. A book that fails to fetch, or is finished, keeps the row
        // it has now.
        //更新缓存
        synchronized (this) {
            // The rows are read again under the lock so books added or deleted during the fetch
            // are respected; a book deleted meanwhile is missing from current, so its synced
            // record is dropped.
            List<XWorkFavBook> current = XApp.getInstance().getDBHelper().loadAllFavReadings();
            List<XWorkFavBook> merged = new LinkedList<>();
            for (XWorkFavBook cur : current) {
                // indexOf matches by equals; current [A, B] with syncList [B'] merges to [A, B'],
                // where B' takes B's progress.
                int index = syncList.indexOf(cur);
                XWorkFavBook synced = index >= 0 ? syncList.get(index) : cur;
                if (synced != cur) {
                    // Progress is taken from the row as it is now, so reading done during the
                    // fetch replaces what was copied at fetch time.
                    synced.setLastReadChapterId(cur.getLastReadChapterId());
                    synced.setLastReadChapterName(cur.getLastReadChapterName());
                    synced.setLastReadTime(cur.getLastReadTime());
                    synced.setReadOffset(cur.getReadOffset());
                    synced.setReadPercent(cur.getReadPercent());
                }
                merged.add(synced);
            }
            // The table is emptied and refilled from merged, and the list is given the same
            // contents.
            XApp.getInstance().getDBHelper().clearFavList();
            XApp.getInstance().getDBHelper().insert(merged);
            mFavBooks.clear();
            mFavBooks.addAll(merged);
        }
    }

    /**
     * An empty or null id does nothing; unlike the full sync, finished books are synced here too.
     */
    private void doSyncShelfBook(String bookId, String dirId) {
        if (TextUtils.isEmpty(bookId))
            return;

        BBNovel book = null;
        BaseBook bookTemp = new BaseBook();
        bookTemp.setBookId(bookId);
        BaseBookContentFetcher contentFetcher = BookContentFetcherCollection.getContentFetcher(bookTemp);

        XWorkFavBook dbFavBook = null;
        try {
            // The stored row is read before the fetch so its reading progress can be copied onto
            // the new record.
            dbFavBook = XApp.getInstance().getDBHelper().getFavBookByBookId(bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            book = contentFetcher.getBook(bookId, dirId);
        } catch (UIException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

        if (book != null) {
            BBNovel cacheBook = XApp.getInstance().getDBHelper().getCacheBook(bookId);
            if (cacheBook != null) {
                book.syncBookUpdateState(cacheBook);
            }

            if (book.isUpdate()) {
                contentFetcher.clearCacheDir(bookTemp);
            }

            XApp.getInstance().getDBHelper().syncCacheBook(book);
            XWorkFavBook newFav = XWorkFavBook.createFromFullBook(book);

            // With no stored row the new record has no reading progress and no new-chapter count,
            // yet it is still added to the list and database.
            if (null != dbFavBook) {
                //复制老数据中阅读进度等
                newFav.setLastReadChapterId(dbFavBook.getLastReadChapterId());
                newFav.setLastReadChapterName(dbFavBook.getLastReadChapterName());
                newFav.setLastReadTime(dbFavBook.getLastReadTime());
                newFav.setReadOffset(dbFavBook.getReadOffset());
                newFav.setReadPercent(dbFavBook.getReadPercent());
                //设置新章节数目
                newFav.setNewChapterCount(book.newChapterCount);
            }

            synchronized (this) {
                try {
                    // Remove then add moves the book to the end of the list.
                    mFavBooks.remove(newFav);
                    mFavBooks.add(newFav);
                    XApp.getInstance().getDBHelper().syncFavBook(newFav);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            HermesEventBus.getDefault().post(XMessage.obtain(257));
            HermesEventBus.getDefault().post(XMessage.obtain(275));
        }
    }
}
