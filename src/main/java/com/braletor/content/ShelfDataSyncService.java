/*
 * Keeps a single in-memory copy of the user's shelf (favourite books) and paid book ids, mirrored
 * to the local database and broadcast over HermesEventBus. Init must run first: until then every
 * static entry point does nothing, or returns false or an empty list. Load reads the saved shelf
 * once and can start a ShelfSyncWorkThread, whose handler calls back through syncShelfBookCallBack
 * and syncShelfData to refetch book details and merge them with local reading progress. Each
 * change to the lists runs under the instance monitor, and adding, deleting, sign-out and
 * single-book sync post XMessage codes 257 and 275 so listeners reload.
 */
package com.braletor.content;

import android.text.TextUtils;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.api.bb.BBNovel;
import com.api.bb.XWorkFavBook;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.exception.UIException;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.XMessage;
import com.braletor.api.beans.AppUser;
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

public class ShelfDataSyncService {

    /**
     * Null until Init runs; each Init call replaces it with a fresh instance.
     */
    private static ShelfDataSyncService mInstance;

    /**
     * Shelf in insertion order; addFavBook and doSyncShelfBook move a re-added book to the end.
     */
    final private List<XWorkFavBook> mFavBooks = new LinkedList<XWorkFavBook>();
    /**
     * Seeded from the current user in init(), emptied on sign-in and sign-out, replaced wholesale
     * by updatePayedBooks.
     */
    final private Set<String> mPayedBooks = new HashSet<String>();
    /**
     * Null while signed out; doAddPayedBook does nothing in that state.
     */
    private AppUser mCurrentAppUser;

    /**
     * Makes load run only once per instance, so the bus registration and the database read are not
     * repeated.
     */
    private boolean isInited = false;

    /**
     * Created by load or lazily by syncBook; stopped only through stopWork.
     */
    ShelfSyncWorkThread syncWorkThread;

    private ShelfDataSyncService() {
        init();
    }

    /**
     * The constructor runs init(), so paid ids are read from AccountSyncService's user at this
     * point, not at Load.
     */
    public synchronized static final void Init() {
        mInstance = new ShelfDataSyncService();
    }

    public static void Load(boolean isSyncData) {
        if (mInstance != null) {
            mInstance.load(isSyncData);
        }
    }

    /**
     * Registration here is what lets handleMessage receive bus messages; before Load the instance
     * hears nothing.
     */
    private synchronized final void load(boolean isSyncData) {
        if (isInited) {
            return;
        }
        isInited = true;
        HermesEventBus.getDefault().register(this);

        XWorksDBHelper helper = XApp.getInstance().getDBHelper();
        List<XWorkFavBook> cachedBooks = new ArrayList<XWorkFavBook>();
        cachedBooks.addAll(helper.loadAllFavReadings());
        mFavBooks.addAll(cachedBooks);
        // Any earlier worker is told to stop before a new one is started, so only one auto-sync
        // schedule stays active.
        if (isSyncData) {
            if (syncWorkThread != null) {
                syncWorkThread.stopWork();
            }
            syncWorkThread = null;
            syncWorkThread = new ShelfSyncWorkThread();
            syncWorkThread.startWork();
        }
    }

    public static final boolean isPayedBook(String bookId) {
        if (mInstance != null) {
            return mInstance.mPayedBooks.contains(bookId);
        }
        return false;
    }

    public static final void addPayedBook(String bookId) {
        if (mInstance != null)
            mInstance.doAddPayedBook(bookId);
    }

    public static final void addFavBooks(XWorkFavBook book) {
        if (mInstance != null) {
            mInstance.addFavBook(book);
        }
    }

    /**
     * Copies the set so callers cannot change the service's state through the returned list.
     */
    public static final List<String> getPayedBookIds() {
        if (mInstance != null)
            return new ArrayList<String>(mInstance.doGetPayedBookIds());
        return new ArrayList<String>();
    }

    public static final void deleteBook(XWorkFavBook bk) {
        if (mInstance != null) {
            mInstance.doDeleteBook(bk);
        }
    }

    public static final void clear() {
        if (mInstance != null) {
            mInstance.doClear();
        }
    }

    /**
     * Returns a snapshot copy taken under the lock.
     */
    public static final List<XWorkFavBook> getFavBooks() {
        if (mInstance != null)
            return mInstance.getCacheFavBooks();
        return new ArrayList<XWorkFavBook>();
    }

    public static final void onLoginSuccess(AppUser user) {
        if (mInstance != null) {
            mInstance.doSignInSuccess(user);
        }
    }

    public static final void onSignOutSuccess() {
        if (mInstance != null)
            mInstance.doSignOutSuccess();
    }

    /**
     * Runs on whichever thread posted. Once load has registered this instance, the 275 posted by
     * its own add, delete, sign-out and single-book sync comes back here, so mFavBooks is reloaded
     * from the database and 257 is posted once more.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void handleMessage(XMessage msg) {
        switch (msg.what) {
            case 261:
            case 275:
                synchronized (ShelfDataSyncService.this) {
                    try {
                        mFavBooks.clear();
                        XWorksDBHelper helper = XApp.getInstance()
                                .getDBHelper();
                        List<XWorkFavBook> cachedBooks = helper.loadAllFavReadings();
                        mFavBooks.addAll(cachedBooks);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Posted outside the synchronized block, so subscribers do not run while the
                // monitor is held.
                HermesEventBus.getDefault().post(
                        XMessage.obtain(257));
                break;
        }
    }

    public static final void Destroy() {
        if (mInstance != null) {
            mInstance.destroy();
        }
    }

    /**
     * The id goes into both the local set and the user's own list, which is then saved remotely;
     * the callback is empty, so callers learn nothing about the remote save.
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
     * Only the database is cleared; mFavBooks and mPayedBooks keep their contents until the next
     * reload.
     */
    private synchronized void doClear() {
        XApp.getInstance().getDBHelper().clear();
    }

    /**
     * Returns the live set; only the public getPayedBookIds wrapper copies it.
     */
    private synchronized Set<String> doGetPayedBookIds() {
        return mPayedBooks;
    }

    /**
     * Wipes the local shelf and paid ids before adopting the new user, then posts 1025 and 1026;
     * paid ids stay empty until updatePayedBooks or addPayedBook fills them.
     */
    private synchronized void doSignInSuccess(AppUser user) {
        if (mCurrentAppUser != null
                && !mCurrentAppUser.getUid().equals(user.getUid())) {
            mCurrentAppUser = null;
        }
        XApp.getInstance().getDBHelper().clear();
        mFavBooks.clear();
        mPayedBooks.clear();
        mCurrentAppUser = user;

        HermesEventBus.getDefault().post(
                XMessage.obtain(1025));

        HermesEventBus.getDefault().post(
                XMessage.obtain(1026));
    }

    /**
     * Clears the user, database and both in-memory collections, then posts 257 followed by 275.
     */
    private synchronized void doSignOutSuccess() {
        if (mCurrentAppUser != null) {
            mCurrentAppUser = null;
        }
        XApp.getInstance().getDBHelper().clear();
        mFavBooks.clear();
        mPayedBooks.clear();

        HermesEventBus.getDefault().post(
                XMessage.obtain(257));
        HermesEventBus.getDefault().post(
                XMessage.obtain(275));

    }

    /**
     * Called only from the constructor, under the instance monitor.
     */
    private synchronized void init() {
        mCurrentAppUser = AccountSyncService.getAppUser();
        if (mCurrentAppUser != null) {
            mPayedBooks.addAll(mCurrentAppUser.payedBookIds);
        }
    }

    /**
     * Unregisters from the bus and asks the worker to quit; the worker stops after its queued quit
     * message runs, not immediately.
     */
    private void destroy() {
        HermesEventBus.getDefault().unregister(this);
        if (syncWorkThread != null) {
            syncWorkThread.stopWork();
        }
        syncWorkThread = null;
    }

    private synchronized List<XWorkFavBook> getCacheFavBooks() {
        return new ArrayList<XWorkFavBook>(mFavBooks);
    }

    /**
     * List.remove uses equals, so an entry equal to bk is taken out and bk is re-added at the end
     * with a fresh read time instead of being duplicated.
     */
    private synchronized void addFavBook(XWorkFavBook bk) {
        if (bk == null)
            return;
        mFavBooks.remove(bk);
        bk.setLastReadTime(System.currentTimeMillis());
        mFavBooks.add(bk);
        XApp.getInstance().getDBHelper().createOrUpdateFavReadBook(bk);
        XMessage msg = XMessage.obtain(257);
        HermesEventBus.getDefault().post(msg);

        XMessage msg2 = XMessage.obtain(275);
        HermesEventBus.getDefault().post(msg2);
    }

    /**
     * Removes from memory and database, then posts 257 and 275; a null book is ignored.
     */
    private synchronized void doDeleteBook(XWorkFavBook bk) {
        if (bk == null) {
            return;
        }
        mFavBooks.remove(bk);
        XApp.getInstance().getDBHelper().deleteBookById(bk);

        XMessage msg = XMessage.obtain(257);
        HermesEventBus.getDefault().post(msg);

        XMessage msg2 = XMessage.obtain(275);
        HermesEventBus.getDefault().post(msg2);
    }

    /**
     * Replaces the whole paid set rather than merging into it.
     */
    public synchronized void updatePayedBooks(Set<String> payedBooks) {
        mPayedBooks.clear();
        mPayedBooks.addAll(payedBooks);
    }

    public static void doUpdatePayedBooks(Set<String> payedBooks) {
        if (mInstance != null) {
            mInstance.updatePayedBooks(payedBooks);
        }
    }

    public static void syncShelfData() {
        if (mInstance != null) {
            mInstance.doSyncShelfData();
        }
    }

    public static void syncShelfBookCallBack(String bookId, String dirId) {
        if (mInstance != null) {
            mInstance.doSyncShelfBook(bookId, dirId);
        }
    }

    public static void doSyncBook(String bookId, String dirId) {
        if (mInstance != null) {
            mInstance.syncBook(bookId, dirId);
        }
    }

    /**
     * Starts a worker if none exists, then queues the book on it; the worker delays the actual
     * fetch by two minutes.
     */
    private void syncBook(String bookId, String dirId) {
        if (syncWorkThread == null) {
            if (syncWorkThread != null) {
                syncWorkThread.stopWork();
            }
            syncWorkThread = null;
            syncWorkThread = new ShelfSyncWorkThread();
            syncWorkThread.startWork();
        }
        if (syncWorkThread != null) {
            syncWorkThread.doSyncShelfBook(bookId, dirId);
        }
    }

    /**
     * Fetches run without the lock so network work does not block other callers. For each saved
     * book the full details are fetched; any exception skips that book. Rows are then read again
     * under the lock so reading progress saved during the fetches wins. Example: rows A and B, B's
     * fetch fails, updateList holds A'; the merge keeps A' with A's latest progress and keeps B's
     * row unchanged.
     */
    public void doSyncShelfData() {
        XWorksDBHelper helper = XApp.getInstance().getDBHelper();
        List<XWorkFavBook> cachedBooks = helper.loadAllFavReadings();
        List<XWorkFavBook> updateList = new LinkedList<XWorkFavBook>();
        for (XWorkFavBook bk : cachedBooks) {
            BaseBook baseBook = new BaseBook();
            baseBook.setBookId(bk.getBookId());
            // The fetcher is picked from the id held by a BaseBook built from the favourite's book
            // id.
            BaseBookContentFetcher fetcher = BookContentFetcherCollection
                    .getContentFetcher(baseBook.id);
            BBNovel bbBook = null;
            try {
                bbBook = fetcher.getBook(bk.getBookId(), bk.dirId);
            } catch (UIException e) {
                e.printStackTrace();
                bbBook = null;
            } catch (Exception e) {
                e.printStackTrace();
                bbBook = null;
            }

            if (bbBook != null) {
                boolean isUpdated = false;
                BBNovel cachedBook = XApp.getInstance().getDBHelper()
                        .getCacheBook(bk.getBookId());
                if (cachedBook != null) {
                    // Carries update-tracking state over from the previously cached copy before
                    // that copy is overwritten.
                    bbBook.syncBookUpdateState(cachedBook);
                }
                if (bbBook.isUpdate()) {
                    isUpdated = bbBook.isFinished;
                }
                XApp.getInstance().getDBHelper().syncCacheBook(bbBook);
                XWorkFavBook favBook = XWorkFavBook.createFromFullBook(bbBook);
                favBook.setLastReadChapterId(bk.getLastReadChapterId());
                favBook.setLastReadChapterName(bk.getLastReadChapterName());
                favBook.setLastReadTime(bk.getLastReadTime());
                favBook.setReadOffset(bk.getReadOffset());
                favBook.setReadPercent(bk.getReadPercent());
                // New-chapter count comes from the fetched book, not from the saved row.
                favBook.setNewChapterCount(bbBook.newChapterCount);
                updateList.add(favBook);
            }
        }
        // Only the merge and rewrite hold the lock; no bus message is posted here, and the
        // auto-sync handler posts 257 after this returns.
        synchronized (ShelfDataSyncService.this) {
            List<XWorkFavBook> mergedList = new LinkedList<XWorkFavBook>();
            for (XWorkFavBook cur : helper.loadAllFavReadings()) {
                XWorkFavBook favBook = findFavBook(updateList, cur.getBookId());
                if (favBook == null) {
                    mergedList.add(cur);
                    continue;
                }
                favBook.setLastReadChapterId(cur.getLastReadChapterId());
                favBook.setLastReadChapterName(cur.getLastReadChapterName());
                favBook.setLastReadTime(cur.getLastReadTime());
                favBook.setReadOffset(cur.getReadOffset());
                favBook.setReadPercent(cur.getReadPercent());
                mergedList.add(favBook);
            }
            // The favourites table is cleared and rewritten from mergedList, then mFavBooks is
            // replaced with the same list.
            XApp.getInstance().getDBHelper().clearFavList();
            helper.insert(mergedList);
            mFavBooks.clear();
            mFavBooks.addAll(mergedList);
        }
    }

    /**
     * Linear scan returning the first match; a null bookId never matches.
     */
    private static XWorkFavBook findFavBook(List<XWorkFavBook> list, String bookId) {
        for (XWorkFavBook bk : list) {
            if (bookId != null && bookId.equals(bk.getBookId())) {
                return bk;
            }
        }
        return null;
    }

    /**
     * Syncs one book on the worker thread. An empty id returns at once; a fetch failure leaves
     * everything unchanged.
     */
    private void doSyncShelfBook(String bookId, String dirId) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }

        BaseBook baseBook = new BaseBook();
        baseBook.setBookId(bookId);
        BaseBookContentFetcher fetcher = BookContentFetcherCollection
                .getContentFetcher(baseBook.id);

        XWorkFavBook cachedFavBook = null;
        try {
            cachedFavBook = XApp.getInstance().getDBHelper()
                    .getFavBookByBookId(bookId);

        } catch (Exception e) {
            e.printStackTrace();
            cachedFavBook = null;
        }

        BBNovel bbBook = null;
        try {
            bbBook = fetcher.getBook(bookId, dirId);
        } catch (UIException e) {
            e.printStackTrace();
            bbBook = null;
        } catch (Exception e) {
            e.printStackTrace();
            bbBook = null;
        }
        if (bbBook != null) {
            boolean isUpdated = false;
            BBNovel cachedBook = XApp.getInstance().getDBHelper()
                    .getCacheBook(bookId);
            if (cachedBook != null) {
                bbBook.syncBookUpdateState(cachedBook);
            }
            if (bbBook.isUpdate()) {
                isUpdated = bbBook.isFinished;
            }
            // The fetched book is cached even when it is not on the shelf.
            XApp.getInstance().getDBHelper().syncCacheBook(bbBook);
            XWorkFavBook favBook = XWorkFavBook.createFromFullBook(bbBook);
            if (cachedFavBook != null) {
                favBook.setLastReadChapterId(cachedFavBook
                        .getLastReadChapterId());
                favBook.setLastReadChapterName(cachedFavBook
                        .getLastReadChapterName());
                favBook.setLastReadTime(cachedFavBook.getLastReadTime());
                favBook.setReadOffset(cachedFavBook.getReadOffset());
                favBook.setReadPercent(cachedFavBook.getReadPercent());
                favBook.setNewChapterCount(bbBook.newChapterCount);
            } else {
                // A book missing from saved favourites is never added to the shelf here, and no
                // events are posted.
                return;
            }

            synchronized (ShelfDataSyncService.this) {
                try {
                    // remove then add moves the refreshed entry to the end of the shelf.
                    mFavBooks.remove(favBook);
                    mFavBooks.add(favBook);
                    XApp.getInstance().getDBHelper().syncFavBook(favBook);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            HermesEventBus.getDefault().post(
                    XMessage.obtain(257));

            HermesEventBus.getDefault().post(
                    XMessage.obtain(275));
        }
    }
}
