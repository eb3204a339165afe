/*
 * Shows a novel chapter by chapter in a BookView, with a reading menu, banner and interstitial
 * ads, and download-progress callbacks. A ReadBookInfo arrives under READ_START_KEY, from a launch
 * intent or from saved state, and goes to doOpenBook. doOpenBook makes sure the book's metadata is
 * known, from the local DB cache, a Bmob table or a content fetcher, then hands off to
 * openChapterBook. openChapterBook loads the directory into mAllChapters on a background thread,
 * fetches the current chapter if it is not cached, and calls handleGetText on the UI thread. All
 * these steps mutate the shared bookInfo, and a pending load is muted through isCanceled. The
 * static isFlipChapter flag stops overlapping chapter jumps, and auto-read keeps the previous flip
 * type in bakeupFlipType so it can be restored later.
 */
package com.braletor.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.api.BookContentTipDialogUtil;
import com.api.bb.BBNovel;
import com.api.bb.UserAppState;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.client.ClientUserData;
import com.api.client.StaticsLogService;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.BookOffLineException;
import com.api.exception.ChapterContentSyncException;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.download.LocalDownloadManagerService;
import com.download.RemoteDownloadState;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.dialog.ConfirmDialog;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.XMessage;
import com.braletor.app.util.AppSettings;
import com.braletor.app.util.ToastUtil;
import com.braletor.base.Tools;
import com.braletor.base.model.BookMarkInfo;
import com.braletor.base.model.ReadBookInfo;
import com.braletor.base.model.setting.FlipType;
import com.braletor.base.model.setting.SettingInfoV1;
import com.braletor.content.AccountSyncService;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.widget.XMViewUtil;
import com.milevia.base.view.BookView;
import com.milevia.xw.ui.view.readmenu.ReadContextMenu;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mx.ad.InterAdCallBack;
import org.mx.ad.XFBanner;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Download callbacks from LocalDownloadManagerService arrive through the implemented interface.
 * This activity registers for them in onCreate and unregisters in onDestroy.
 */
public class XWNovelReadActivity extends BaseAppCompatActivity implements LocalDownloadManagerService.LoalDownloadCallBack {
    /**
     * The same key is used for the intent extra and the saved-instance bundle, so a fresh launch
     * and a restore both read one ReadBookInfo the same way.
     */
    private final static String READ_START_KEY = "ft_read_start_key";
    /**
     * Each constant carries a numeric code, and toString returns that code as text; for example
     * TYPE_NOT_DIR.toString() gives "2". showOpenErrorDialog shows the same retry dialog whatever
     * type is passed in.
     */
    public enum OpenErrorType
    {
        Type_Unkown(0),
        Type_USER_CANCEL(1),
        TYPE_NOT_DIR(2),
        TYPE_NOT_CONTENT(3);
        private int mType;
        @Override
        public String toString()
        {
            return ""+mType;
        }
        OpenErrorType(int iType)
        {
            mType = iType;
        }
        public int getType()
        {
            return mType;
        }

    }

    /**
     * Created in onCreate and set to null in onDestroy. Most methods check for null before use,
     * but repaintForcely, triggleMenu and setAutoReadSpeed dereference it directly.
     */
    private BookView          bookView = null;
    /**
     * Passed unchanged into BookView.openBookWithContentCachedReady. nextChapter sets it to false,
     * and previousChapter copies its isReachedBegin argument into it.
     */
    private boolean isReachedEnd=false;

    /**
     * Replaced by the cached-chapter count from settings in initSetting; it keeps 3 only if
     * reading the settings throws first. cacheNumber is reset to 1 after every successful open.
     */
    private int customTotalCacheNum = 3;
    private int cacheNumber = 1;

    /**
     * Screen density from the display metrics, read once in onCreate.
     */
    private float scale = 0;


    /**
     * Created by setKeepScreenOn. It is released in onPause, re-acquired in onResume and released
     * and cleared in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock = null;


    /**
     * Set by onNewIntent so that the next onResume shows the banner again, then cleared so this
     * happens only once per new intent.
     */
    private boolean resetBannerViewFlag = false;

    private View vAdRoot;
    private XFBanner mAdView;
    private boolean bShowInterAD;
    private boolean bShowBannerAD;

    /**
     * Holds only non-volume chapters, in directory order. It is rebuilt under its own lock on a
     * background thread; the next and previous lookups scan it by position.
     */
    private List<Chapter> mAllChapters=new ArrayList<>();
    /**
     * Set when the user cancels a loading dialog. Background loads check it before posting results
     * to the UI thread, so a cancelled load does not open content behind the quit-confirm dialog.
     */
    private boolean isCanceled = false;

    private String content = "";
    private SettingInfoV1 setting = null;
    private ReadBookInfo bookInfo;
    /**
     * Cleared whenever an open or jump starts and set only by doAfterOpenBookContentOk. doClose
     * saves reading history only while it is true.
     */
    private boolean isOpenChapterOk = false;


    /**
     * Pauses auto reading while an interstitial is on screen and resumes it when the ad closes.
     * Each callback moves to the UI thread before touching bookView and does nothing once the
     * activity is finishing. It is registered in initAdmobAD only when interstitials are enabled
     * and removed in onDestroy.
     */
    InterAdCallBack interAdCallBack=new InterAdCallBack() {
        @Override
        public void onAdShow() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing())
                        return;
                    if(bookView!=null &&bookView.isAutoReadMode())
                        bookView.pauseAutoReading();
                }
            });
        }

        @Override
        public void onAdClose() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing())
                        return;
                    if(bookView!=null &&bookView.isAutoReadMode())
                        bookView.resumeAutoReading();
                }
            });
        }
    };

    /**
     * Static and volatile, so the flag is shared across instances and seen across threads.
     * nextChapter and previousChapter return at once while it is true, which drops a second flip
     * request. In this class it is cleared only when no neighbouring chapter exists and in
     * onDestroy.
     */
    private static volatile boolean isFlipChapter=false;

    private long lastRewardTime=0;

    public static boolean isIsFlipChapter() {
        return isFlipChapter;
    }

    public static void setIsFlipChapter(boolean isFlipChapter) {
        XWNovelReadActivity.isFlipChapter = isFlipChapter;
    }

    /**
     * Order matters here. The title feature is requested before setContentView, and initSetting
     * applies full-screen, orientation and brightness before the layout is inflated. The menu and
     * ad container are looked up before the BookView is built, and the book is opened last, once
     * every view it touches exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // A failure while initialising the ads SDK is only logged, so the reader still opens.
            MobileAds.initialize(this, getResources().getString(R.string.x_ad_app_id));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        //注册下载监听
        LocalDownloadManagerService.register(this);

        // Kept in scale; nothing else in this class reads it.
        scale = getResources().getDisplayMetrics().density;
        initSetting(true);
        setContentView(R.layout.fr_read_main);
        StatusBarCompat.compat(this, Color.BLACK);


        readContextMenu = (ReadContextMenu)findViewById(R.id.ft_read_main_menu);
        readContextMenu.init(this);


        FrameLayout mainFrame = (FrameLayout)this.findViewById(R.id.f_container);

        vAdRoot=findViewById(R.id.ad_container);
        initAdmobAD();

        bookView =new BookView(this);
        // Index 0 puts the BookView below every other child already in f_container.
        mainFrame.addView(bookView,0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A null bundle means a normal launch, which reads the intent; otherwise the saved
        // ReadBookInfo is reopened.
        handleReadBookAction(savedInstanceState);
    }


    /**
     *
     * @param bookId        下载书ID
     * @param state         下载状态
     *
     */
    @Override
    public void onDownloadStateChanged(String bookId,int state,int max)
    {
        // Moves to the UI thread and drops the update unless the menu is open and bookId matches
        // the book being read. state and max go straight to the menu's download UI.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                if (readContextMenu == null || !readContextMenu.isShowing())
                    return;
                if (bookInfo == null ||bookInfo.book_id==null|| !bookInfo.book_id.equals(bookId))
                    return;
                readContextMenu.updateBookDownloadStateUI(state,max);
            }
        });

    }

    /**
     *
     * @param bookId        下载书ID
     * @param success       本次下载任务是否成功
     *
     */
    @Override
    public void onDownloadStateFinished(String bookId,boolean success)
    {
        // Uses the same filter as onDownloadStateChanged. The success flag is not used; the menu
        // gets the finished refresh either way.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                if (readContextMenu == null || !readContextMenu.isShowing())
                    return;
                if (bookInfo == null  ||bookInfo.book_id==null|| !bookInfo.book_id.equals(bookId))
                    return;
                readContextMenu.updateBookDownloadFinishedUI();
            }
        });
    }

    /**
     *
     * @param bookId        下载书ID
     *
     */
    @Override
    public void onDownloadDeleted(String bookId)
    {
        // A deleted download refreshes the menu through the same finished-state UI used by
        // onDownloadStateFinished.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                if (readContextMenu == null || !readContextMenu.isShowing())
                    return;
                if (bookInfo == null  ||bookInfo.book_id==null|| !bookInfo.book_id.equals(bookId))
                    return;
                readContextMenu.updateBookDownloadFinishedUI();
            }
        });
    }


    @Override
    protected  void onNewIntent(Intent intent) {
        // The factory intents use CLEAR_TOP, so an existing reader receives a new book here.
        // setIntent must come first so that receiveMessage reads the new extras and not the old
        // ones.
        super.onNewIntent(intent);
        setIntent(intent);
        resetBannerViewFlag = true;
        // Passing null forces the intent path, even if the activity was once restored from a
        // bundle.
        handleReadBookAction(null);
    }

    private void handleReadBookAction(Bundle savedInstanceState)
    {
        if (savedInstanceState == null) {
            receiveMessage();
        }
        else
            onRestore(savedInstanceState);
    }

    /**
     * The live offset from the view is copied into bookInfo before it is serialised, so a restore
     * reopens at the same position. If bookInfo or bookView is null the exception is swallowed and
     * nothing is saved, but super still runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        try {
            bookInfo.readOffset = bookView.getOffset();
            bundle.putSerializable(READ_START_KEY, bookInfo);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        super.onSaveInstanceState(bundle);
    }

    private void receiveMessage()
    {
        try {
            // A missing extra becomes the book id "", which passes the prefix check;
            // doOpenBook(null) then does nothing at all.
            ReadBookInfo readBookInfo = (ReadBookInfo) getIntent().getSerializableExtra(READ_START_KEY);
            String bookId = readBookInfo!=null ?readBookInfo.book_id:"";
            // Book ids with this prefix are refused: a fixed toast is shown and the activity
            // finishes without loading anything.
            if (bookId.startsWith("8__"))
            {
                ToastUtil.showToast("非常抱歉，因版权方要求，该图书已下架！");
                finish();
            } else {
                doOpenBook(readBookInfo);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The one-off banner refresh after onNewIntent runs before super.onResume. The wake lock
     * released in onPause is taken again only if it is not already held.
     */
    @Override
    public void onResume() {
        if (resetBannerViewFlag) {
            resetBannerViewFlag = false;
            showBannerAdView();
        }
        if (mAdView != null) {
            mAdView.onResume();
        }
        try {
            if (mWakeLock != null && !mWakeLock.isHeld())
                mWakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }


    /**
     * Fallback metadata lookup, reached from doOpenBook when the content fetcher returned no book.
     * The current bookInfo.book_id is matched against the id column of tableName, trying the
     * network first and then the query cache. All handling happens on the UI thread.
     */
    private void loadBookFromBmobStep2(String tableName)
    {
        BmobQuery<JSONObject> query = new BmobQuery<JSONObject>(tableName);
        query.addWhereEqualTo("id", bookInfo.book_id);
        query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(final JSONArray jsonData, BmobException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;

                        // The first row is used only when there is no error and at least one row;
                        // any other outcome leads to the chapter-content error dialog.
                        if(e == null && jsonData != null && jsonData.length()>0){
                            dismissLoading();
                            BBNovel book = null;
                            try {
                                JSONObject json = jsonData.getJSONObject(0);
                                book =
                                        (new Gson()).fromJson(
                                                json.toString(),
                                                BBNovel.class);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }

                            if (book != null)
                            {
                                // The fetch time is stamped and the update flag cleared before
                                // caching, so the next doOpenBook sees this record as up to date.
                                book.lastCacheTime = System.currentTimeMillis();
                                book.resetUpdateFlag();
                                final BBNovel finalNovel = book;
                                // The DB write runs on a background thread; the chapter open below
                                // continues on the UI thread without waiting for it.
                                runOnBackgroundThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        XApp.getInstance().getDBHelper().syncCacheBook(finalNovel);
                                    }
                                });
                                // Only dirId, chapter_count and name are copied into bookInfo. The
                                // chapter id and offset the reader started with are kept.
                                bookInfo.dirId = book.dirId;
                                bookInfo.chapter_count = book.chapter_count;
                                bookInfo.name = book.getName();
                                openChapterBook(bookInfo);
                            }
                            else
                                showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,getResources().getString(R.string.ft_hint_get_chapter_content_err));
                        }
                        else{
                            dismissLoading();
                            showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,getResources().getString(R.string.ft_hint_get_chapter_content_err));
                        }
                    }
                });
            }
        });
    }


    /**
     *
     * @param baseBookContentFetcher 内容加载器
     */
    private void loadBookFromWebStep2(final BaseBookContentFetcher baseBookContentFetcher)
    {
        // Fallback used by the Bmob route of doOpenBook when that query gives nothing. The fetch
        // and the DB write run on the background thread, and only the bookInfo update and chapter
        // open go back to the UI thread. Unlike the other routes, a failure here shows a toast and
        // finishes the activity.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                BBNovel gBooks = null;
                try {
                     gBooks = baseBookContentFetcher.getBook(bookInfo.book_id, bookInfo.dirId);
                } catch (UIException e)
                {
                    e.printStackTrace();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Any exception above leaves gBooks null and so ends in the toast-and-finish
                // branch.
                if (gBooks != null) {
                    gBooks.lastCacheTime = System.currentTimeMillis();
                    gBooks.resetUpdateFlag();
                    XApp.getInstance().getDBHelper().syncCacheBook(gBooks);
                    final BBNovel finalGBooks = gBooks;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;
                            bookInfo.dirId = finalGBooks.dirId;
                            bookInfo.chapter_count = finalGBooks.chapter_count;
                            bookInfo.name = finalGBooks.getName();
                            openChapterBook(bookInfo);
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;
                            dismissLoading();
                            ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Resolves the book's metadata and then opens its chapter. If checkBookMetaValided accepts the
     * ReadBookInfo, openChapterBook runs at once. Otherwise source types 4 and 5 try a Bmob query
     * first and fall back to loadBookFromWebStep2; every other type asks the content fetcher first
     * and falls back to loadBookFromBmobStep2. A null readInfo does nothing.
     */
    private void doOpenBook(final ReadBookInfo readInfo) {
        isOpenChapterOk = false;
        if (readInfo != null) {



            bookInfo = readInfo;
            final BaseBook book = BaseBook.createFromReadInfo(bookInfo);

            //从缓存中获取
            int src_type = -1;
            // A negative srcType means the caller did not know the source, so it is derived from
            // the book id.
            if (bookInfo.srcType < 0)
                src_type = BookContentFetcherCollection.getBookSrcTypeFromBookId(bookInfo.book_id);
            else
               src_type = bookInfo.srcType;

            final String tableName = BookContentFetcherCollection.getBBookNameBySourceType(src_type);
            final BaseBookContentFetcher contentFetcher = BookContentFetcherCollection.getContentFetcher(book.id);
            // When the DB holds this book and a fetcher exists, the cache record is refreshed
            // whichever route follows. An updated, unfinished book has its chapter cache directory
            // cleared so chapters are fetched again. The cleared flag is then written back and an
            // XMessage with what 271 and the book id is posted on EventBus.
            BBNovel cachedBook = XApp.getInstance().getDBHelper().getCacheBook(readInfo.getId());
            if (cachedBook != null && contentFetcher!=null) {
                if (cachedBook.isUpdate() && !cachedBook.isFinished)
                {
                    contentFetcher.clearCacheDir(book);
                }
                cachedBook.resetUpdateFlag();
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        XApp.getInstance().getDBHelper().syncCacheBook(cachedBook);
                        XMessage msg = XMessage.obtain();
                        msg.what = 271;
                        msg.obj = readInfo.getId();
                        msg.arg1 = 0;
                        EventBus.getDefault().post(msg);
                    }
                });
            }
            if (BookContentFetcherCollection.checkBookMetaValided(book))
            {
                openChapterBook(bookInfo);
            } else {
                isCanceled = false;
                // Cancelling the loading dialog marks any pending load as cancelled and shows the
                // quit dialog instead.
                showLoading(XApp.getInstance().getResources().getString(R.string.ft_hint_loading), true, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        isCanceled = true;
                        showOpenErrorDialog(OpenErrorType.Type_USER_CANCEL,getResources().getString(R.string.ft_hint_quit_read_confirm));
                    }
                });

                // Source types 4 and 5 are looked up in their Bmob table first. Every other source
                // goes to the content fetcher first.
                if (src_type == 4
                        || src_type == 5)
                {
                    try {
                        BmobQuery<JSONObject> query = new BmobQuery<JSONObject>(tableName);
                        query.addWhereEqualTo("id", book.id);
                        query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
                        query.findObjectsByTable(new QueryListener<JSONArray>() {
                            @Override
                            public void done(JSONArray jsonData, BmobException e) {
                                BBNovel books = null;

                                if(e == null && jsonData != null && jsonData.length()>0){
                                    JSONObject json = jsonData.optJSONObject(0);
                                    books =
                                            (new Gson()).fromJson(
                                                    json.toString(),
                                                    BBNovel.class);
                                }

                                if (books == null) {
                                    loadBookFromWebStep2(contentFetcher);
                                } else {
                                    // Here an update flag clears the chapter cache even for
                                    // finished books; the cached-record path above skips finished
                                    // books.
                                    if (books.isUpdate())
                                        contentFetcher.clearCacheDir(book);
                                    books.lastCacheTime = System.currentTimeMillis();
                                    books.resetUpdateFlag();
                                    final BBNovel finalBooks = books;
                                    runOnBackgroundThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            XApp.getInstance().getDBHelper().syncCacheBook(finalBooks);
                                        }
                                    });
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing())
                                                return;
                                            bookInfo.dirId = finalBooks.dirId;
                                            bookInfo.chapter_count = finalBooks.chapter_count;
                                            bookInfo.name = finalBooks.getName();
                                            openChapterBook(bookInfo);
                                        }
                                    });

                                }
                            }
                        });
                    } catch (Exception ex) {
                        // An exception while building or issuing the query falls back to the web
                        // fetcher, the same as an empty result.
                        ex.printStackTrace();
                        loadBookFromWebStep2(contentFetcher);
                    }
                }
                else
                {
                    // The fetcher call blocks, so it runs on the background thread; a null result
                    // or an exception moves on to the Bmob table.
                    runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            BBNovel gBooks = null;
                            try {
                                gBooks = contentFetcher.getBook(book.id, book.dirId);
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }

                            if (gBooks == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The Bmob fallback is started from the UI thread because
                                        // its callback and dialogs expect to run there.
                                        loadBookFromBmobStep2(tableName);
                                    }
                                });

                            } else {
                                // If the fetched book is flagged as updated, its chapter cache is
                                // dropped before the fresh record is stored, so new chapters are
                                // loaded again.
                                if (gBooks.isUpdate())
                                   contentFetcher.clearCacheDir(book);
                                gBooks.lastCacheTime = System.currentTimeMillis();
                                gBooks.resetUpdateFlag();
                                XApp.getInstance().getDBHelper().syncCacheBook(gBooks);
                                final BBNovel finalGBooks = gBooks;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing())
                                            return;
                                        bookInfo.dirId = finalGBooks.dirId;
                                        bookInfo.chapter_count = finalGBooks.chapter_count;
                                        bookInfo.name = finalGBooks.getName();
                                        openChapterBook(bookInfo);
                                    }
                                });

                            }

                        }
                    });
                }
            }
        }
    }


    /**
     * Opens the chapter named in info. The directory and chapter content are loaded on a
     * background thread, and the result is shown through handleGetText on the UI thread. On any
     * failure the matching error dialog is shown instead. It also serves as the retry action of
     * the open-error dialog.
     */
    private void openChapterBook(final  ReadBookInfo info)
    {
        isCanceled = false;
        showLoading(XApp.getInstance().getResources().getString(R.string.ft_hint_loading), true, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                isCanceled = true;
                showOpenErrorDialog(OpenErrorType.Type_USER_CANCEL,getResources().getString(R.string.ft_hint_quit_read_confirm));
            }
        });

        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // bookInfo is reassigned on the background thread; everything after this point
                // reads it through the field.
                bookInfo = info;
                final BaseBook baseBook = BaseBook.createFromReadInfo(info);
                try {
                    // The directory comes from the fetcher's primary cache without waiting for the
                    // network. Volume entries are skipped, so mAllChapters holds readable chapters
                    // only.
                    BaseBookContentFetcher contentFetcher = BookContentFetcherCollection.getContentFetcher(baseBook.id);
                    List<Chapter> chapters = contentFetcher.getDirectoryFromPrimaryCacheSync(baseBook);
                    synchronized (mAllChapters) {
                        mAllChapters.clear();
                        if (chapters != null) {
                            for (Chapter chapter : chapters) {
                                if (!chapter.isVolume())
                                    mAllChapters.add(chapter);
                            }
                        }
                    }
                    // An empty directory is turned into DirectoryNotFoundException so that it
                    // shares the error-dialog path below.
                    if (mAllChapters.isEmpty())
                        throw new DirectoryNotFoundException("");

                } catch (DirectoryNotFoundException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;
                            dismissLoading();
                            showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,getResources().getString(R.string.ft_hint_get_chapter_content_err));
                        }
                    });
                    return;
                } catch (UIException e) {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;
                            dismissLoading();
                            showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,getResources().getString(R.string.ft_hint_get_chapter_content_err));
                        }
                    });
                    return;
                }
                // Without a chapter id the book opens at the very start. For a directory [c1, c2,
                // …], bookInfo becomes c1's id and name with readOffset 0.
                if (TextUtils.isEmpty(bookInfo.chapterId) && !mAllChapters.isEmpty()) {
                    bookInfo.chapterId = mAllChapters.get(0).getId();
                    bookInfo.chapterName = mAllChapters.get(0).getName();
                    bookInfo.readOffset = 0;
                }
                // If only the id is known, the name is filled in by looking up a probe chapter
                // that has just that id, using Chapter equality. If no chapter matches, the probe
                // itself is used, so chapterName takes the probe's unset name. If the lookup
                // throws, the first chapter is used from offset 0.
                if (TextUtils.isEmpty(bookInfo.chapterName) && !mAllChapters.isEmpty() && !TextUtils.isEmpty(bookInfo.chapterId)) {
                    Chapter chapter = new Chapter();
                    chapter.setId(bookInfo.chapterId);
                    try {
                        if (mAllChapters.contains(chapter)) {
                            chapter = mAllChapters.get(mAllChapters.indexOf(chapter));
                        }
                        if (chapter != null) {
                            bookInfo.chapterName = chapter.name;
                            bookInfo.chapterId = chapter.id;
                        }
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                        bookInfo.chapterId = mAllChapters.get(0).getId();
                        bookInfo.chapterName = mAllChapters.get(0).getName();
                        bookInfo.readOffset = 0;
                    }
                }

                // This is reached only if no chapter id could be chosen, for example when the
                // directory step failed with a UIException.
                if (TextUtils.isEmpty(bookInfo.chapterId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;
                            dismissLoading();
                            showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,getResources().getString(R.string.ft_hint_get_chapter_content_err));
                        }
                    });
                    return;
                }
                try {
                    // The chapter text is fetched over the network only when it is not already
                    // cached. Afterwards the content is opened from the cache unless the user
                    // cancelled meanwhile.
                    if (!BookContentFetcherCollection.hasCached(baseBook, bookInfo.chapterId)) {
                        BookContentFetcherCollection.getChapterContentFromNetSync(baseBook, bookInfo.chapterId);
                    }
                    if (!isCanceled) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing())
                                    return;
                                dismissLoading();
                                handleGetText(bookInfo);
                            }
                        });
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if (!isCanceled) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing())
                                    return;
                                dismissLoading();
                                showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,getResources().getString(R.string.ft_hint_get_chapter_content_err));
                            }
                        });
                    }
                    // The cancel flag is reset so that a later load is not muted by this cancelled
                    // one.
                    isCanceled = false;
                } catch (UIException ex) {
                    ex.printStackTrace();
                    if (!isCanceled) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing())
                                    return;
                                dismissLoading();
                                showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,ex.getLocalizedMessage());
                            }
                        });
                    }
                } catch (ChapterContentSyncException e) {
                    e.printStackTrace();
                    if (!isCanceled) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing())
                                    return;
                                dismissLoading();
                                // A content-sync failure shows the report dialog, which lets the
                                // user send a report or leave for recommendations.
                                showReportChapterContentErrorDialog(bookInfo.chapterName);
                            }
                        });
                    }
                }
                catch (BookOffLineException e)
                {
                    // The offline log is sent even if the load was cancelled; only the dialog is
                    // skipped. That dialog closes the reader through menuExit.
                    StaticsLogService.sendLog(ClientUserData.instanceForBookOffline(e.getBookId()));
                    if (!isCanceled) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing())
                                    return;
                                dismissLoading();
                                String bookId = e.getBookId();
                                String bookName = baseBook.getName();
                                showBookOffLineTipDialog(bookId, bookName);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reopens the book saved by onSaveInstanceState, which carries the offset at the time of
     * saving. Any failure to read the bundle is only logged.
     */
    private void onRestore(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;
        try {
            ReadBookInfo readBookInfo = (ReadBookInfo)savedInstanceState.getSerializable(READ_START_KEY);
            doOpenBook(readBookInfo);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Both arguments are ignored. Every caller gets the same retry-or-leave dialog, and
     * isOpenChapterOk is cleared.
     */
    private void showOpenErrorDialog(final OpenErrorType type,final String strErr)
    {
        isOpenChapterOk = false;
        showOpenReadContentErrorTipDialog();
    }

    @Override
    public void onPause() {
        // A page-flip animation still running when the activity pauses is switched off and the
        // page is redrawn without it.
        if(bookView !=null&& bookView.isFlipPageAnimation){
            bookView.isFlipPageAnimation=false;
            bookView.repaint();
        }
        if (mAdView != null)
            mAdView.onPause();
        try {
            // Releasing here lets the screen or CPU sleep while the reader is in the background;
            // onResume acquires it again.
            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Besides releasing resources, this unregisters the ad and download callbacks, clears the
     * static flip guard for the next instance, and restores the flip type saved before auto-read.
     * Without that last step the global setting would stay on auto_read.
     */
    @Override
    protected void onDestroy() {
        try
        {
            if(mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mWakeLock = null;
        }
        XWFrameActivity.removeInterADCallback(interAdCallBack);
        interAdCallBack=null;
        LocalDownloadManagerService.unregister(this);

        if (mAdView != null)
            mAdView.onDestroy();
        bookView.onDestroy();
        bookView = null;
        mAdView = null;
        readContextMenu = null;
        vAdRoot = null;
        setIsFlipChapter(false);
        if (isAutoReadMode())
        {
            // If auto-read started with no saved flip type, the setting falls back to
            // FlipType.none.
            FlipType flipType = this.bakeupFlipType==null?FlipType.none:this.bakeupFlipType;
            XApp.getInstance().getAppSetting().setReadFlipType(flipType).flush();
            this.bakeupFlipType = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the reading settings. When is_set_display is true it also applies full-screen,
     * orientation and brightness to this window. The wake lock is rebuilt on every call; any
     * exception stops the remaining steps.
     */
    public void initSetting(boolean is_set_display)
    {
        try
        {
            SettingInfoV1 appSetting = XApp.getInstance().getAppSetting();
            customTotalCacheNum = appSetting.getCachingChapterNum();
            boolean isFullScreen = appSetting.isStatebar();


            if (is_set_display)
            {
                ReadThemeName style = XApp.getInstance().getAppSetting().getReadStyle();
                Tools.setFullScreen(this,isFullScreen);
                Tools.setScreenOrientation(this, appSetting.getOrientation());

                if (ReadThemeName.isNight(style))
                {
                    // Night themes use a fixed level instead of the saved one: 75 when the app
                    // reports night mode, else 55. For example, a night theme in day mode sets
                    // brightness 55, which setBrightness would turn into 0.55.
                    int brightnessLevel = XApp.getInstance().isNightMode() ? 75 : 55;
                    if (brightnessLevel < 0)
                        Tools.setBrightnessAuto(this);//系统亮度
                    else
                        Tools.setBrightness(this, brightnessLevel);
                }else {
                    // A negative saved brightness means follow the system level; zero or more is
                    // applied to this window as a fixed value.
                    int brightnessLevel = XApp.getInstance().getAppSetting().getScreenlight();
                    if (brightnessLevel < 0)
                        Tools.setBrightnessAuto(this);//系统亮度
                    else
                        Tools.setBrightness(this, brightnessLevel);    //屏幕亮度
                }
            }

            // This runs whether or not is_set_display is true, so the wake lock always follows the
            // keep-screen-on setting.
            setKeepScreenOn(appSetting.isKeepScreenOn());//保持屏幕亮
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Any previous lock is released first, so repeated calls never stack acquisitions. A lock is
     * always acquired: SCREEN_BRIGHT keeps the display on, while PARTIAL keeps only the CPU
     * running and lets the screen sleep. acquire() has no timeout, so the lock is held until
     * onPause, the next call here or onDestroy; onResume acquires it again.
     */
    private void setKeepScreenOn(boolean isKeepScreenOn){
        try
        {
            if(mWakeLock != null) {
                if (mWakeLock.isHeld())
                    mWakeLock.release();
                mWakeLock = null;
            }
            if(isKeepScreenOn) {
                // The screen-bright lock keeps the display lit; the partial lock in the else
                // branch keeps only the CPU awake.
                mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)) // 耗电高设置
                        .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tadu");
            } else {
                mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tadu");
            }
            mWakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any open reading menu is closed when the configuration changes, for example on rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        closePopDialog();
    }

    /**
     * Key handling is left to the BookView, and its return value decides whether the key is
     * consumed. Without a view, false is returned without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(bookView != null) {
            return bookView.onKey(keyCode, event);
        } else {
            return false;
        }
    }

    /**
     * Key releases go to the same BookView handler as key presses.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        if(bookView != null) {
            return bookView.onKey(keyCode, event);
        } else {
            return false;
        }
    }


    /**
     * Closes what the view was showing, then opens the chapter from the content cache at
     * info.readOffset; callers make sure the chapter is cached first. Any exception is only
     * logged, so the view may be left closed.
     */
    private void openBookWithContentCachedReady(ReadBookInfo info) {

        try {
            if(bookView != null) {
                bookView.close();
                bookView.openBookWithContentCachedReady(info,isReachedEnd);
                cacheNumber = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace();
        }

    }



    /**
     * The BookView builds the bookmark from bookInfo; nothing happens before the view exists.
     */
    public void addBookMark() {
        if(bookView != null) {
            bookView.addBookMark(bookInfo);
        }
    }

    /**
     * Saves the reading position. It takes the offset and first line from the view, writes a read
     * record, and posts an XMessage with what 274 and the book id through HermesEventBus. If the
     * book is in the favourites table, its shelf entry is also re-added with the current time as
     * last read. It always returns true.
     */
    public boolean menuAddBookHistory() {
        try {
            if (bookView != null && bookInfo != null) {
                bookInfo.readOffset = bookView.getOffset();
                bookInfo.firstLine = bookView.getFirstLine();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }



        // createFromReadInfo gets bookInfo directly; a null bookInfo is not checked here.
        XNovelReadRecord record = XNovelReadRecord.createFromReadInfo(bookInfo);
        XApp.getInstance().getDBHelper().createOrUpdateReadRecord(record);


        XMessage msg = XMessage.obtain();
        msg.what = 274;
        msg.obj = record.bookId;
        HermesEventBus.getDefault().post(msg);

        try {
            if (XApp.getInstance().getDBHelper().getFavReadingDao().idExists(record.bookId)) {
                XWorkFavBook fav_book = XWorkFavBook.createFromReadInfo(bookInfo);
                fav_book.setLastReadTime(System.currentTimeMillis());
                ShelfDataSyncService.addFavBooks(fav_book);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * The book is closed in the view before finish; an exception from close skips finish, because
     * both sit in the same try block.
     */
    private void menuExit(){

        try {
            if(bookView != null) {
                bookView.close();

            }

            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan that returns the entry right after the one whose id matches. For ids [a, b, c],
     * input b gives c, while c or an unknown id gives null. Entries with a null id are never
     * matched, but one of them can still be returned as the successor.
     */
    private Chapter getNextChapter(String chapterId)
    {
        if (TextUtils.isEmpty(chapterId))
            return null;
        if (mAllChapters == null || mAllChapters.isEmpty())
            return null;
        boolean nextFlag = false;
        Chapter nextChapter=null;
        for (Chapter c:mAllChapters)
        {
            if (nextFlag) {
                nextChapter = c;
                break;
            }
            if (c == null || c.getId() == null)
                continue;
            if (c.getId().equals(chapterId))
                nextFlag = true;
        }
        return nextChapter;
    }

    /**
     * The static guard drops repeated requests while a jump is running. When there is no next
     * chapter, what happens depends on the interstitial and the finished flag. Ad shown on an
     * unfinished book: the author-update tip. Ad shown on a finished book: nothing more. No ad on
     * a finished book: the recommendation screen, then finish. No ad on an unfinished book: the
     * tip dialog.
     */
    public void nextChapter() {
        if(isIsFlipChapter())
            return;
        // The ad helper is told about every accepted flip, including when no next chapter turns
        // out to exist.
        XApp.getInstance().getReadAdHelper().nextChapter();
        setIsFlipChapter(true);
        isReachedEnd=false;
        Chapter chapter = getNextChapter(bookInfo.chapterId);
        if (chapter != null && !TextUtils.isEmpty(chapter.getId()))
        {
            doJumpChapter(chapter);
        }
        else {
            setIsFlipChapter(false);
            boolean isAdShow=false;
            if (!AccountSyncService.isHideAD()) {
                isAdShow = XApp.getInstance().getReadAdHelper().showInterAd();
            }
            if(isAdShow){
                if(!bookInfo.isFinished) {
                    showTipAuthorUpdateDialog();
                }
            }else if(bookInfo.isFinished){
                startActivity(X_ReadRecommendActivity.Instance(getApplicationContext(), BBNovel.createFromReadInfo(bookInfo), bookInfo.isFinished));
                finish();
            }else {
                showTipAuthorUpdateDialog();
            }
        }
    }
    /**
     * Moves to another chapter at offset 0. A cached chapter is applied to bookInfo and opened at
     * once on the calling thread. Otherwise a cancellable loading dialog is shown and the fetch
     * runs in the background, with the cache re-checked there. bookInfo changes only after the
     * content is confirmed cached.
     */
    private void doJumpChapter(Chapter chapter) {
        isOpenChapterOk = false;
        if(chapter == null || TextUtils.isEmpty(chapter.getId()))
            return;
        final BaseBook baseBook = BaseBook.createFromReadInfo(bookInfo);
        if(!BookContentFetcherCollection.hasCached(baseBook, chapter.getId())) {
            showLoading(getResources().getString(R.string.ft_hint_loading), true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    isCanceled = true;
                    showOpenErrorDialog(OpenErrorType.Type_USER_CANCEL,getResources().getString(R.string.ft_hint_quit_read_confirm));
                }
            });
            runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    boolean actionFailed = false;
                    // The cache is checked again on the background thread, since content may have
                    // been cached after the check on the calling thread.
                    if (!BookContentFetcherCollection.hasCached(baseBook, chapter.getId())) {
                        try {
                            BookContentFetcherCollection.getChapterContentFromNetSync(baseBook, chapter.getId());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            actionFailed = true;
                            if(!isCanceled) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing())
                                            return;
                                        dismissLoading();
                                        showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,getResources().getString(R.string.ft_hint_get_chapter_content_err));
                                    }
                                });
                            }
                            isCanceled = false;
                        } catch (UIException e) {
                            actionFailed = true;
                            e.printStackTrace();
                            if(!isCanceled) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing())
                                            return;
                                        dismissLoading();
                                        showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT,getResources().getString(R.string.ft_hint_get_chapter_content_err));
                                    }
                                });
                            }
                            isCanceled = false;
                        } catch (ChapterContentSyncException e) {
                            // A sync failure is not marked as failed. The report dialog is shown,
                            // and the chapter still opens below if its content did reach the
                            // cache.
                            actionFailed = false;
                            e.printStackTrace();
                            if(!isCanceled) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing())
                                            return;
                                        dismissLoading();
                                        showReportChapterContentErrorDialog(bookInfo.chapterName);
                                    }
                                });
                            }
                        }
                        catch (BookOffLineException e) {
                            actionFailed = true;
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing())
                                        return;
                                    dismissLoading();
                                    String bookId = e.getBookId();
                                    String bookName = baseBook.getName();
                                    showBookOffLineTipDialog(bookId, bookName);
                                }
                            });
                        }
                    }
                    if (actionFailed)
                        return;
                    // If content is still missing after a fetch that threw nothing, nothing is
                    // opened, and the loading dialog stays until the user cancels it.
                    if(BookContentFetcherCollection.hasCached(baseBook, chapter.getId())) {
                        if(!isCanceled) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing())
                                        return;
                                    dismissLoading();
                                    bookInfo.chapterId = chapter.getId();
                                    bookInfo.chapterName = chapter.getName();
                                    bookInfo.readOffset = 0;
                                    handleGetText(bookInfo);
                                }
                            });
                        }
                        isCanceled = false;
                    }

                }
            });
        } else {
            bookInfo.chapterId = chapter.getId();
            bookInfo.chapterName = chapter.getName();
            bookInfo.readOffset = 0;
            handleGetText(bookInfo);
        }

    }

    /**
     * Mirror of getNextChapter, scanning from the end. For ids [a, b, c], input b gives a, while a
     * or an unknown id gives null.
     */
    private Chapter getPreviousChapter(String chapterId)
    {
        if (TextUtils.isEmpty(chapterId))
            return null;
        if (mAllChapters == null || mAllChapters.isEmpty())
            return null;
        boolean nextFlag = false;
        Chapter nextChapter=null;
        for (int nIdx = mAllChapters.size()-1; nIdx >= 0; nIdx-- )
        {
            Chapter chapter = mAllChapters.get(nIdx);
            if (nextFlag) {
                nextChapter = chapter;
                break;
            }
            if (chapter == null || chapter.getId() == null)
                continue;
            if (chapter.getId().equals(chapterId))
                nextFlag = true;
        }
        return nextChapter;
    }

    /**
     * The chapter-start flag is kept in isReachedEnd and passed to the BookView when the previous
     * chapter opens. The ad helper is told about the flip only when it was not triggered at the
     * chapter start. At the first chapter the guard is cleared and a toast is shown.
     */
    public void previousChapter(boolean isReachedBegin) {
        if(isFlipChapter)
            return;
        isFlipChapter = true;
        isReachedEnd=isReachedBegin;
        if(!isReachedEnd){
            XApp.getInstance().getReadAdHelper().preChapter();
        }
        Chapter chapter = getPreviousChapter(bookInfo.chapterId);
        if (chapter != null && !TextUtils.isEmpty(chapter.getId()))
        {
            doJumpChapter(chapter);
        }
        else
        {
            isFlipChapter = false;
            ToastUtil.showToast(this, getResources().getString(R.string.txt_already_first_chapter));
        }
    }

    /**
     * Shared entry point for every path that has the chapter content cached and ready to show.
     */
    public void handleGetText(ReadBookInfo bookInfo) {
        openBookWithContentCachedReady(bookInfo);
    }

    private ReadContextMenu readContextMenu;
    /**
     * Toggles the reading menu. Closing it brings the banner back. Opening it while auto-reading
     * pauses reading and shows the auto-read panel, and the banner stays as it was; otherwise the
     * banner is hidden and the full menu is shown.
     */
    public void triggleMenu() {
        if (readContextMenu.isShowing()) {
            readContextMenu.hide(null);
            showBannerAdView();
        } else {
            if (bookView.isAutoReadMode())
            {
                bookView.pauseAutoReading();

                readContextMenu.doShowAutoRead();
            }
            else
            {
                hideBannerAdView();
                readContextMenu.show(BBNovel.createFromReadInfo(bookInfo), false,true);
            }
        }
    }

    public boolean isOpenMenu() {
        return readContextMenu.isShowing();
    }


    /**
     * Safe to call before the menu exists or after onDestroy has cleared it.
     */
    public void closePopDialog() {
        if(readContextMenu != null) {
            readContextMenu.hide(null);
        }
    }


    /**
     * Each factory builds a ReadBookInfo for the new reader and resets the read-ad helper.
     * NEW_TASK with CLEAR_TOP brings an existing reader forward, and onNewIntent then opens the
     * new book. This one starts at the bookmark's chapter and offset.
     */
    public static Intent InstanceForBookmark(Context context,BBNovel book,BookMarkInfo markInfo)
    {
        Intent intent = new Intent(context,XWNovelReadActivity.class);
        ReadBookInfo info = new ReadBookInfo(book);
        info.chapterId = markInfo.getChapterId();
        info.dirId = markInfo.dirId;
        info.chapter_count = book.chapter_count;
        info.chapterName = markInfo.getChapterName();
        info.readOffset = markInfo.getOffset();
        intent.putExtra(READ_START_KEY,info);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        XApp.getInstance().getReadAdHelper().reset();
        return intent;
    }

    /**
     * Only what ReadBookInfo(XWorkFavBook) fills in is passed on; no chapter or offset is set
     * here.
     */
    public static Intent InstanceForShelf(Context context,XWorkFavBook book)
    {
        Intent intent = new Intent(context,XWNovelReadActivity.class);
        ReadBookInfo info = new ReadBookInfo(book);
        intent.putExtra(READ_START_KEY,info);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        XApp.getInstance().getReadAdHelper().reset();
        return intent;
    }

    /**
     * Resumes from the stored read record. With no record, the chapter id is "", so
     * openChapterBook starts at the first chapter with offset 0.
     */
    public static Intent InstanceForReadedRecord(Context context,BBNovel book)
    {
        Intent intent = new Intent(context,XWNovelReadActivity.class);
        XNovelReadRecord record = XApp.getInstance().getDBHelper().getReadRecord(book.getId());
        ReadBookInfo info = new ReadBookInfo(book);
        info.dirId = book.dirId;
        if(record != null)
        {
            info.chapterId = record.getLastReadChapterId();
            info.readOffset = record.offset;
        }
        else
        {
            info.chapterId ="";
            info.readOffset = 0;
        }
        intent.putExtra(READ_START_KEY,info);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        XApp.getInstance().getReadAdHelper().reset();
        return intent;
    }

    /**
     * A null chapter gives empty id and name, which openChapterBook turns into the first chapter.
     */
    public static Intent InstanceForDirectory(Context context,BBNovel book,Chapter chapter)
    {
        Intent intent = new Intent(context,XWNovelReadActivity.class);
        ReadBookInfo info = new ReadBookInfo(book);
        info.chapterId = chapter != null ? chapter.id : "";
        info.chapterName =  chapter != null ?chapter.name:"";
        info.readOffset = 0;
        intent.putExtra(READ_START_KEY,info);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        XApp.getInstance().getReadAdHelper().reset();
        return intent;
    }

    /**
     * Returns null until both bookInfo and the view exist. The offset and first line come live
     * from the view, the rest from bookInfo, and the time is the current clock.
     */
    public BookMarkInfo getCurrentPageBookMark()
    {
        BookMarkInfo markInfo = null;
        if (bookInfo != null && bookView !=null)
        {
            markInfo = new BookMarkInfo();
            markInfo.setBookId(bookInfo.getId());
            markInfo.setChapterId(bookInfo.chapterId);
            markInfo.setOffset(bookView.getOffset());
            markInfo.dirId = bookInfo.dirId;
            markInfo.setChapterName(bookInfo.chapterName);
            markInfo.setChapter_count(bookInfo.chapter_count);
            markInfo.setFirstLine(bookView.getFirstLine());
            markInfo.setTime(System.currentTimeMillis());

        }
        return markInfo;
    }

    public Pair<Float,Float> getReadProgress()
    {
        if (bookView != null)
             return bookView.getReadProgress();
        else
            return null;
    }

    /**
     * The new offset is stored in bookInfo as well, so a later save or history entry uses it.
     */
    public void gotoPercentlyPositionInSameChapter(int mOffset) {
        if (bookView != null && bookInfo !=null)
        {
            bookInfo.readOffset = mOffset;
            bookView.gotoPosition(bookInfo.readOffset);
        }
    }

    /**
     * Opens the bookmark's chapter and offset; the chapter does not have to be the current one.
     * Cached content is opened right away. Otherwise the fetch runs in the background behind a
     * loading dialog that has no cancel listener. bookInfo takes the bookmark's chapter, dir,
     * count and offset only once the content is cached.
     */
    public void gotoPositionInSameChapter(final BookMarkInfo mark)
    {
        isOpenChapterOk = false;
        if (mark == null)
            return;
        {
            final BaseBook baseBook = BaseBook.createFromReadInfo(bookInfo);
            if(!BookContentFetcherCollection.hasCached(baseBook, mark.getChapterId())) {
                showLoading();
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean actionFailed=false;
                        if (!BookContentFetcherCollection.hasCached(baseBook,mark.getChapterId() ))
                        {
                            try {
                            BookContentFetcherCollection.getChapterContentFromNetSync(baseBook, mark.getChapterId());
                            } catch (FileNotFoundException e) {
                                actionFailed=true;
                                e.printStackTrace();
                                if(!isCanceled) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing())
                                                return;
                                            dismissLoading();
                                            showOpenErrorDialog(OpenErrorType.TYPE_NOT_CONTENT, getResources().getString(R.string.ft_hint_get_chapter_content_err));
                                        }
                                    });
                                }
                                isCanceled = false;

                            } catch (UIException e) {
                                // This path shows the error as a toast and does not check
                                // isCanceled or isFinishing before doing so.
                                e.printStackTrace();
                                actionFailed=true;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoading();
                                        ToastUtil.showToast(e.getLocalizedMessage());
                                    }
                                });
                            } catch (ChapterContentSyncException e) {
                                actionFailed=false;
                                e.printStackTrace();
                                if(!isCanceled) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing())
                                                return;
                                            dismissLoading();
                                            showReportChapterContentErrorDialog(bookInfo.chapterName);
                                        }
                                    });
                                }
                            }
                            catch (BookOffLineException e) {
                                actionFailed=true;
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing())
                                            return;
                                        dismissLoading();
                                        String bookId = e.getBookId();
                                        String bookName = baseBook.getName();
                                        showBookOffLineTipDialog(bookId, bookName);
                                    }
                                });
                            }
                        }
                        if (actionFailed)
                            return;
                        if (BookContentFetcherCollection.hasCached(baseBook, ""+mark.getChapterId()))
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                    bookInfo.chapterId = mark.getChapterId();
                                    bookInfo.dirId = mark.dirId;
                                    bookInfo.chapterName = mark.getChapterName();
                                    bookInfo.chapter_count = mark.getChapter_count();
                                    bookInfo.readOffset = mark.getOffset();
                                    handleGetText(bookInfo);
                                }
                            });

                        }
                    }
                });
            } else {
                bookInfo.chapterId = mark.getChapterId();
                bookInfo.dirId = mark.dirId;
                bookInfo.chapterName = mark.getChapterName();
                bookInfo.chapter_count = mark.getChapter_count();
                bookInfo.readOffset = mark.getOffset();
                handleGetText(bookInfo);
            }

        }
    }

    public void doChangeLanMode(){
        if(bookView != null) {
            bookView.doChangeLanMode();
            bookView.repaint();
        }
    }
    /**
     * The view reloads its settings first. An auto-read view then restarts its auto-read state,
     * and any other view just repaints.
     */
    public void repaintForcely() {
        bookView.initSetting(true);
        if (bookView.isAutoReadMode())
            bookView.doInitAutoRead();
        else
            bookView.repaint();
    }

    /**
     * Saved settings are flushed before the delayed restyle, so the banner and the view read the
     * new values. The 30 ms post lets the caller finish first; after that the banner background is
     * restyled and the page redrawn.
     */
    public void doChangeStyle(boolean isFlush){
        if(isFlush) {
            XApp.getInstance().getAppSetting().flush();
            if (nightHelper != null)
                nightHelper.onResume();
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setReadBannerStyle();
                repaintForcely();
            }
        },30);
    }

    /**
     * The value is read as a percentage of full window brightness; for example 55 becomes 0.55.
     * Nothing is done once the activity is finishing.
     */
    public void setBrightness(int value)
    {
        if (isFinishing())
            return;
        try {
            WindowManager.LayoutParams  lp = getWindow().getAttributes();
            lp.screenBrightness = (float) (value * 0.01);
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 隐藏admob广告条
     */
    public void hideBannerAdView()
    {
        if (vAdRoot != null)
        {
            vAdRoot.setVisibility(View.GONE);
        }
    }


    /**
     * Does nothing when banners are disabled or the ad views were never set up. Otherwise the
     * container is made visible and the banner restyled.
     */
    public void showBannerAdView()
    {
        if(!bShowBannerAD)
            return;
        if (vAdRoot!= null && mAdView!=null)
        {
            vAdRoot.setVisibility(View.VISIBLE);
            if(mAdView!=null){
                mAdView.setStyle();
            }
        }
    }

    /**
     * The current chapter is passed to the index screen, built from bookInfo's chapter id and
     * name.
     */
    public void showCategory() {
        Chapter chapter = new Chapter();
        chapter.setId(bookInfo.chapterId);
        chapter.setName(bookInfo.chapterName);
        startActivity(ReadsIndexActivity.Instance(getApplicationContext(),
                BBNovel.createFromReadInfo(bookInfo),chapter));
    }

    /**
     * The last-read time is stamped in every case, but history is written only when a chapter
     * opened successfully. This keeps a failed open from overwriting the saved position.
     */
    public void doClose() {
        bookInfo.lastReadTime = System.currentTimeMillis();
        if (isOpenChapterOk)
        {
            menuAddBookHistory();
            menuExit();
        }
        else
            menuExit();

    }
    /**
     * Reads the banner and interstitial switches from app config. When banners are on, a layout
     * listener asks the BookView to relayout 20 ms after the ad container changes size, so the
     * page area follows the banner height. The interstitial callback is registered only when
     * interstitials are on.
     */
    private void initAdmobAD() {
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowReadBannerAd();
        boolean bannerAdShown= bShowBannerAD;
        if (!bShowBannerAD)
        {
            vAdRoot.setVisibility(View.GONE);
        }
        else{
            vAdRoot.setVisibility(View.VISIBLE);
            vAdRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if(bookView != null){
                        bookView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(bookView != null){
                                    bookView.requestLayout();
                                }
                            }
                        },20);
                    }
                }
            });
            mAdView = (XFBanner) findViewById(R.id.adView);
            setReadBannerStyle();
        }

        bShowInterAD= XApp.getInstance().getAppConfig().isShowReadInterAd();
        if(bShowInterAD){
            XWFrameActivity.addInterAdCallback(interAdCallBack);
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                HashMap<String,String> map = new HashMap<String, String>();
                map.put("evt_read_ad_banner_flag",""+bannerAdShown);
                 map = new HashMap<String, String>();
                map.put("evt_read_ad_inter_flag",""+bShowInterAD);
            }
        },200);

    }

    /**
     * false is always returned to the base class's night-mode hook.
     */
    @Override
    protected boolean isNightModeAllowed(){
        return false;
    }

    /**
     * Does nothing unless the ad container is visible. Otherwise it takes the reading background
     * colour from settings and restyles the banner.
     */
    private final void setReadBannerStyle() {
        if(vAdRoot==null || vAdRoot.getVisibility() !=View.VISIBLE)
            return;
        ReadThemeName themeName= XApp.getInstance().getAppSetting().getReadStyle();
        int bgColor= XApp.getInstance().getAppSetting().getBgColor();
        vAdRoot.setBackgroundColor(bgColor);
        if(mAdView!=null){
            mAdView.setStyle();
        }
    }

    /**
     * Left button: a refusal toast. Right button: opens the store details URI for this app
     * package, with a toast if no activity can handle it. The rated state is then saved both in
     * the app and in the user state record, whether or not the store actually opened.
     */
    public void doAlertRateUs(){
        ConfirmDialog.newInstance("ft_read_rate_us", XWNovelReadActivity.this, new ConfirmDialog.ConfirmDialogClickListener() {
            @Override
            public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn btnId) {
                switch (btnId) {
                    case LEFT:
                        ToastUtil.showToast(getResources().getString(R.string.ft_hint_user_refuse_rate_us));
                        break;
                    case RIGHT:
                        final String appPackageName = XApp.getInstance().getAppPackName();
                        Uri uri = Uri.parse("market://details?id=" + appPackageName);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.showToast(getResources().getString(R.string.ft_hint_not_support_rate_us));
                        }
                        XApp.getInstance().setUserRateState(true);
                        UserAppState userAppState = XApp.getInstance().getAppUserState();
                        userAppState.rateState = true;
                        userAppState.setValue("rateState", true);
                        XApp.getInstance().updateUserAppState();
                        break;
                }
            }
        }, null, getResources().getString(R.string.ft_hint_rate_us_cancel),
                getResources().getString(R.string.ft_hint_rate_us_ok), getResources().getString(R.string.ft_hint_rate_us_tip),
                ConfirmDialog.HightLightingButtonType.RIGHT).show(this);
    }

    /**
     * Both buttons run afterAddAction when it is set; only the right button adds favBook to the
     * shelf, with the current time as last read.
     */
    public void doAddShelf(final XWorkFavBook favBook,final Runnable afterAddAction){
        ConfirmDialog.newInstance("ft_read_add_shelf", XWNovelReadActivity.this, new ConfirmDialog.ConfirmDialogClickListener() {
            @Override
            public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn btnId) {
                switch (btnId) {
                    case LEFT:
                        if(afterAddAction!=null){
                            afterAddAction.run();
                        }
                        break;
                    case RIGHT:
                        XWorkFavBook book = favBook;
                        book.setLastReadTime(System.currentTimeMillis());
                        ShelfDataSyncService.addFavBooks(book);
                        ToastUtil.showToast("《"+book.getName()+"》"+getResources().getString(R.string.hint_shelf_add_book_success));
                        if(afterAddAction!=null){
                            afterAddAction.run();
                        }
                        break;
                }
            }
        }, null, getResources().getString(R.string.ft_hint_title_cancel),
                getResources().getString(R.string.ft_hint_title_confirm), getResources().getString(R.string.hint_read_addshelf_tips),
                ConfirmDialog.HightLightingButtonType.RIGHT).show(this);
    }


    /**
     * Marks the open as successful, so doClose will save history. A GC is requested, and an
     * interstitial may be shown when ads are not hidden for the account and the helper says one is
     * due.
     */
    public void doAfterOpenBookContentOk() {
        isOpenChapterOk = true;
        if (isFinishing())
            return;
        System.gc();
        boolean isAdShow = false;
        if (!AccountSyncService.isHideAD()) {
            if (XApp.getInstance().getReadAdHelper().isShowInterAd()) {
                isAdShow = XApp.getInstance().getReadAdHelper().showInterAd();
            }
            if(isAdShow) {
                return;
            }
        }

    }

    public String getReadingChapter() {
        String chapterName = bookInfo != null ? bookInfo.chapterName : "";
        return chapterName;
    }

    /**
     * Only users with a rating flag, from the account or from local settings, may download. They
     * start the download, get the book added to the shelf and see a toast; if the download service
     * is not running, the VIP-upgrade dialog is shown instead. Everyone else gets the
     * rate-for-reward dialog.
     */
    public void downloadBook(){
        boolean allowDown = false;

        if(AccountSyncService.getAppUser().rateUsFlag || AppSettings.getInstance().getRateUs()) {
            allowDown = true;
        }

        if(allowDown){
            LocalDownloadManagerService service = LocalDownloadManagerService.Instance();
            if(service != null){
                service.startDownloadBook(BaseBook.createFromReadInfo(bookInfo));
                ShelfDataSyncService.addFavBooks(XWorkFavBook.createFromReadInfo(bookInfo));
                ToastUtil.showToast(this,"开始缓存图书内容，可以书架中查看下载进度！");
            }
            else{
                XWFrameActivity.doShowUpgradeVIPDialog(this);
            }
            return;
        }
        XWFrameActivity.doShowRateUpWithRewardTipDialog(this);
    }

    public boolean isFavBook(){
        if(bookInfo == null)
            return false;
        XWorkFavBook book = XWorkFavBook.createFromReadInfo(bookInfo);
        // Membership relies on XWorkFavBook equality between a fresh copy built from bookInfo and
        // the shelf entries.
        return ShelfDataSyncService.getFavBooks().contains(book);
    }

    public void doChangeFavBook(){
        if(bookInfo == null)
            return;
        XWorkFavBook book = XWorkFavBook.createFromReadInfo(bookInfo);
        // Toggles membership: a shelf book is removed, and any other book is added with the
        // current time as last read.
        if(isFavBook()) {
            ShelfDataSyncService.deleteBook(book);
            ToastUtil.showToast("《"+book.getName() + "》从书架移除成功");
        }
        else{
            book.setLastReadTime(System.currentTimeMillis());
            ShelfDataSyncService.addFavBooks(book);
            ToastUtil.showToast("《"+book.getName() + "》"+getResources().getString(R.string.hint_shelf_add_book_success));
        }
    }

    /**
     * Shown when there is no next chapter. The first button shows a loading dialog and opens the
     * recommendation screen at once. After a 3000 or 4000 ms delay, the loading dialog is
     * dismissed, this activity finishes and a toast is shown. The other button only opens
     * recommendations.
     */
    public void showTipAuthorUpdateDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        View dialogView = mInflater.inflate(R.layout.wm_tip_author_dialog, null);
        dialog.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialogView.findViewById(R.id.txt_tip_author).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showLoading("正在把您的关切送达作者..", false);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFinishing()) {
                            dismissLoading();
                            finish();
                        }
                        // The count in the toast is random: nextInt(10000) + 2000 gives a value
                        // from 2000 to 11999.
                        String tip = String.format("催更成功！截止到现止，共有<font color=#ff0000>%d</font>人和您一样等待作者更新。请先耐心等待下吧。",
                                (new Random(System.currentTimeMillis())).nextInt(10000) + 2000);
                        ToastUtil.showToast(XApp.getInstance().getApplicationContext(), Html.fromHtml(tip), true);
                    }
                }, (new Random(System.currentTimeMillis())).nextInt(2) * 1000 + 3000);
                startActivity(X_ReadRecommendActivity.Instance(getApplicationContext(), BBNovel.createFromReadInfo(bookInfo), bookInfo.isFinished));

            }
        });
        dialogView.findViewById(R.id.txt_tip_read_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(X_ReadRecommendActivity.Instance(getApplicationContext(), BBNovel.createFromReadInfo(bookInfo), bookInfo.isFinished));
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The dialog spans the full display width and sits at the bottom.
        lp.width = this.getWindowManager().getDefaultDisplay().getWidth(); //设置宽度
        window.setAttributes(lp);
        if(!isFinishing())
            dialog.show();
    }

    public void deleteDownloadTask(String bookId) {
        LocalDownloadManagerService service = LocalDownloadManagerService.Instance();
        if(service != null){
            service.deleteDownloadTask(bookId);
        }
    }

    public RemoteDownloadState getDownloadState(String bookId) {
        LocalDownloadManagerService service = LocalDownloadManagerService.Instance();
        if(service != null){
            return service.getDownloadState(bookId);
        }
        return null;
    }

    /**
     * Shows chapterName in the tip. "See other" opens recommendations when bookInfo exists, then
     * finishes. "OK" shows a loading dialog that is dismissed, with a success toast, after 2000,
     * 3000 or 4000 ms, unless the activity is finishing.
     */
    private void showReportChapterContentErrorDialog(final String chapterName) {
        final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        View dialogView = mInflater.inflate(R.layout.wm_report_chapter_error_tip_dialog, null);
        dialog.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView txtTip = (TextView)dialogView.findViewById(R.id.txt_tip);
        XMViewUtil.setText(txtTip,chapterName);
        dialogView.findViewById(R.id.btn_see_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (bookInfo != null )
                    startActivity(X_ReadRecommendActivity.Instance(getApplicationContext(), BBNovel.createFromReadInfo(bookInfo), bookInfo.isFinished));
                finish();
            }
        });
        dialogView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Handler handler = new Handler(Looper.getMainLooper());
                showLoading("正在发送讯息到伺服器..", false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFinishing()) {
                            dismissLoading();
                            ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.hint_report_sucess_ok_tip));
                        }
                    }
                }, (new Random(System.currentTimeMillis())).nextInt(3) * 1000 + 2000);
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.CENTER);
        lp.width = (int)(XApp.getInstance().getScreenWidth() * 0.9f); //设置宽度
        window.setAttributes(lp);
        if(!isFinishing())
        dialog.show();
    }


    /**
     * Has the same effect as showOpenErrorDialog: the successful-open flag is cleared and the
     * retry dialog is shown.
     */
    public void doAterOpenBookContentFailed() {
        isOpenChapterOk = false;
        showOpenReadContentErrorTipDialog();
    }

    /**
     * "See other" finishes the reader. "OK" retries openChapterBook with the current bookInfo, so
     * any chapter and offset already chosen are kept. The dialog takes 90% of the screen width.
     */
    private void showOpenReadContentErrorTipDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog_noboder);
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        View dialogView = mInflater.inflate(R.layout.wm_open_book_error_tip_dialog, null);
        dialog.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialogView.findViewById(R.id.btn_see_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialogView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openChapterBook(bookInfo);
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.CENTER);
        lp.width = (int)(XApp.getInstance().getScreenWidth() * 0.9f); //设置宽度
        window.setAttributes(lp);
        if(!isFinishing())
            dialog.show();
    }

    /**
     * Flip type in force before auto-read started. stopAutoRead and onDestroy restore it, or
     * FlipType.none if it is null.
     */
    private FlipType bakeupFlipType =null;
    /**
     * The old flip type is saved before auto_read is written and flushed; repaintForcely then sees
     * the auto-read setting and starts auto reading in the view.
     */
    public void doStartAutoRead() {
        closePopDialog();
        bakeupFlipType = XApp.getInstance().getAppSetting().getReadFlipType();
        XApp.getInstance().getAppSetting().setReadFlipType(FlipType.auto_read);
        XApp.getInstance().getAppSetting().flush();
        if (!isFinishing())
            repaintForcely();
    }

    public void setAutoReadSpeed(int speed) {
        bookView.setAutoReadSpeed(speed);
    }

    /**
     * The saved flip type is restored and flushed before the view stops, so the repaint that
     * follows uses the restored mode.
     */
    public void stopAutoRead()
    {
        FlipType flipType = this.bakeupFlipType==null?FlipType.none:this.bakeupFlipType;
        XApp.getInstance().getAppSetting().setReadFlipType(flipType);
        XApp.getInstance().getAppSetting().flush();

        if (bookView != null)
            bookView.stopAutoRead();
        if (!isFinishing())
            repaintForcely();
    }
    /**
     * Reads the global flip-type setting, not the view's own state; onDestroy uses it to decide
     * whether to restore the flip type.
     */
    public boolean isAutoReadMode(){
        return XApp.getInstance().getAppSetting().getReadFlipType() == FlipType.auto_read;
    }
    /**
     * Throws NullPointerException when there is no view, for example after onDestroy.
     */
    public void resumeAutoRead() {
        if (bookView == null)
            throw new NullPointerException();
        bookView.resumeAutoReading();
    }

    public ReadBookInfo getBookInfo() {
        return bookInfo;
    }

    /**
     * Same delayed restyle and repaint as doChangeStyle(false), without flushing settings.
     */
    public void setThemeBgColor() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setReadBannerStyle();
                repaintForcely();
            }
        },30);
    }
    /**
     * The offline tip's action closes the book and finishes the reader through menuExit.
     */
    private void showBookOffLineTipDialog(final String bookId, final String bookName) {
        BookContentTipDialogUtil.showBookOffLineTipDialog(this, bookId, bookName, new Runnable() {
            @Override
            public void run() {
                menuExit();
            }
        });
    }
}
