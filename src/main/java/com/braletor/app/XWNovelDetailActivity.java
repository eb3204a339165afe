/*
 * Shows one book's detail page. It reads the book id from the launching intent and fills the page
 * from the local cache or the launch data when it can; otherwise it fetches the book from a Bmob
 * table or from a per-source content fetcher, and each path falls back to the other. Each network
 * load stamps lastCacheTime, writes the book back to the cache and renders through updateView,
 * which also draws the shelf toggle and a recommendation strip refreshed by a Bmob query.
 * mSimpleBaseBook is the shared state that every button, menu and event handler reads. Download
 * progress arrives through LocalDownloadManagerService callbacks and is shown in the nested
 * DownloadDialog, and HermesEventBus messages trigger a re-render.
 */
package com.braletor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.api.bb.XNovelReadRecord;
import com.api.bb.XWorkFavBook;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.exception.UIException;
import com.download.LocalDownloadManagerService;
import com.download.RemoteDownloadState;
import com.google.gson.Gson;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.XMessage;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.app.util.ToastUtil;
import com.braletor.content.AccountSyncService;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.ppdata.PayUtil;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.ui.ReadsIndexActivity;
import com.braletor.ui.XApp;
import com.braletor.ui.XPayActivity;
import com.braletor.ui.XWFrameActivity;
import com.braletor.ui.XWNovelReadActivity;
import com.braletor.widget.XMViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mx.ad.XFBanner;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Implements the download callback interface so the service can report progress; the instance is
 * registered in onCreate and unregistered in onDestroy, and callbacks are ignored unless their id
 * matches the displayed book.
 */
public class XWNovelDetailActivity extends BaseAppCompatActivity implements LocalDownloadManagerService.LoalDownloadCallBack {
    /**
     * The book currently on screen. It is null until the cache, the launch data or a fetch
     * supplies one, which is why the read and download click handlers finish the activity when it
     * is still null.
     */
    private BBNovel mSimpleBaseBook;
    /**
     * Book deserialized from the intent's "book_data" extra; it is only used when the cache has no
     * entry for mBookId.
     */
    private BBNovel mStartBook;

    /**
     * Both ids come from the intent extras; mDirId is passed unchanged to the content fetcher's
     * getBook.
     */
    private String mBookId;
    private String mDirId;

    /**
     * Stays INVISIBLE from onCreate until updateView first runs, so partially filled fields are
     * never shown.
     */
    private View vContent;

    private TextView txtName;
    private TextView txtBrief;
    private TextView txtOther;
    private TextView txtOther2;
    private TextView txtAuthor;
    private TextView txtWords;
    private TextView txtWordsHint;
    private TextView txtUpdateTime;
    private FrescoImageView ivCover;

    /**
     * Its label is set by updateDownloadButtonView and depends on whether PayUtil reports the book
     * as paid.
     */
    TextView btnDownload;

    Toolbar toolbar;


    /**
     * Spins while a recommendation query is running; the query callback in updateRecommendBook
     * clears the animation.
     */
    private ImageView ivRefresh;

    private FrescoImageView ivCover1;
    private FrescoImageView ivCover2;
    private FrescoImageView ivCover3;

    private TextView txtName1;
    private TextView txtName2;
    private TextView txtName3;

    /**
     * Each recommendation cell carries its BaseBook as the view tag, set in setRecommendBookView
     * and read by the shared click listener.
     */
    private View vBook1;
    private View vBook2;
    private View vBook3;
    private View vRecommendTitle;

    /**
     * Shows the status badge chosen in updateView from isFinished, newChapterCount and shelf
     * membership.
     */
    private ImageView ivBookWriteStatusTip;

    private View vAdRoot;
    private XFBanner mAdView;
    /**
     * Decides in initAdmobAD whether vAdRoot is shown and mAdView is bound; mAdView stays null
     * otherwise, and the lifecycle methods skip it when null.
     */
    private boolean bShowBannerAD;

    /**
     * Builds the launch intent from a BBNovel, putting the id, the serialized book and the dir id
     * into the three extras read by initBookFromIntent. A null dirId is stored as "" so the extra
     * is always present.
     */
    public static Intent Instance(Context context, BBNovel mBook) {
        Intent intent = new Intent(context, XWNovelDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book_id", mBook.getId());
        intent.putExtra("book_data", mBook);
        intent.putExtra("dir_id", mBook.dirId == null ? "" : mBook.dirId);
        return intent;
    }

    /**
     * Same extras as the BBNovel variant, with the shelf record converted through
     * BBNovel.createFavBook.
     */
    public static Intent Instance(Context context, XWorkFavBook book) {
        Intent intent = new Intent(context, XWNovelDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book_id", book.getBookId());
        intent.putExtra("book_data", BBNovel.createFavBook(book));
        intent.putExtra("dir_id", book.dirId == null ? "" : book.dirId);
        return intent;
    }

    /**
     * Same extras, with a reading-history record converted through BBNovel.createHistoryBook; its
     * bookId field supplies "book_id".
     */
    public static Intent Instance(Context context, XNovelReadRecord book) {
        Intent intent = new Intent(context, XWNovelDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book_id", book.bookId);
        intent.putExtra("book_data", BBNovel.createHistoryBook(book));
        intent.putExtra("dir_id", book.dirId == null ? "" : book.dirId);
        return intent;
    }


    /**
     * Used by the recommendation click handler. Unlike the other factories, dirId is passed as is,
     * so "dir_id" may be null here.
     */
    public static Intent Instance(Context context, BaseBook mBook) {
        Intent intent = new Intent(context, XWNovelDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book_id", mBook.id);
        intent.putExtra("book_data", BBNovel.createFromBaseBook(mBook));
        intent.putExtra("dir_id", mBook.dirId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the event bus and download service are registered first, then every
        // view used by initBookFromIntent and updateView is looked up, and only then is the book
        // loaded, because initBookFromIntent immediately changes recommendation view visibility.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_book_detail_info);
        // Registration lets handleMessage receive XMessage events; it is paired with the
        // unregister call in onDestroy.
        HermesEventBus.getDefault().register(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.hint_book_detail);
        setSupportActionBar(toolbar);
        // Hooks this activity into download callbacks (onDownloadStateChanged,
        // onDownloadStateFinished); undone in onDestroy.
        LocalDownloadManagerService.register(this);
        // getSupportActionBar may return null, so the up arrow setup is wrapped and any failure
        // only logged.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        StatusBarCompat.compat(this);
        vContent = findViewById(R.id.v_content);
        txtName = (TextView) findViewById(R.id.txt_name);
        txtBrief = (TextView) findViewById(R.id.txt_brief);

        txtAuthor = (TextView) findViewById(R.id.txt_author);
        txtWords = (TextView) findViewById(R.id.txt_words);
        txtWordsHint = (TextView) findViewById(R.id.txt_hint_words);

        ivCover = (FrescoImageView) findViewById(R.id.iv_cover);
        txtOther = (TextView) findViewById(R.id.txt_other);
        txtOther2 = (TextView) findViewById(R.id.txt_other2);
        ivBookWriteStatusTip = (ImageView) findViewById(R.id.iv_book_status);

        txtUpdateTime = (TextView) findViewById(R.id.txt_update_time);
        vContent.setVisibility(View.INVISIBLE);


        btnDownload = (TextView) findViewById(R.id.btn_download);

        // Download button: a paid book opens the download dialog, which itself starts the
        // download. An unpaid book shows the VIP upgrade dialog instead.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSimpleBaseBook == null) {
                    XWNovelDetailActivity.this.finish();
                    return;
                }
                if(PayUtil.isPayed(mSimpleBaseBook.getId())){
                    int bookSrcType=mSimpleBaseBook.getSrcType();
                    // For these source type values an interstitial may be shown first: k is
                    // uniform in 0..99, so k<50 gives about a 50% chance, for example k=42 shows
                    // it and k=73 does not.
                    if (bookSrcType==5 || bookSrcType==4
                            ||bookSrcType==17
                            ||bookSrcType==18
                            ||bookSrcType==16) {
                        Random random=new Random(System.currentTimeMillis());
                        int k=random.nextInt(100);
                        if(k<50){
                            XWFrameActivity.showInterAD();
                        }
                    }

                    // The download dialog is opened whether or not the interstitial was shown.
                    showDownloadDialog();
                }else{
                    XWFrameActivity.doShowUpgradeVIPDialog(XWNovelDetailActivity.this);
                }


            }
        });

        // Read button: if the book is on the shelf, the reader is opened from the shelf record so
        // shelf progress is used; otherwise it is opened as a read record from mSimpleBaseBook.
        findViewById(R.id.btn_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSimpleBaseBook == null) {
                    XWNovelDetailActivity.this.finish();
                    return;
                }

                XWorkFavBook shelfBook = XApp.getInstance().getDBHelper().getFavBookByBookId(mSimpleBaseBook.getId());
                if (shelfBook == null) {
                    startActivity(XWNovelReadActivity.InstanceForReadedRecord(getApplicationContext(), mSimpleBaseBook));
                } else {
                    startActivity(XWNovelReadActivity.InstanceForShelf(getApplicationContext(), shelfBook));
                }
            }
        });

        // Expand/collapse toggle for the brief. The view's selected flag holds the current state:
        // unselected means collapsed, so a click expands to 100 lines and shows the up arrow, and
        // a click while selected goes back to 3 lines.
        findViewById(R.id.txt_brief_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView txt = (TextView) v;
                if (!txt.isSelected()) {
                    txtBrief.setMaxLines(100);

                    txt.setText(R.string.xw_show_short_brief);
                    ImageView indicatorView = (ImageView) findViewById(R.id.iv_indicator);
                    indicatorView.setImageResource(R.drawable.ic_read_arrow_up);
                } else {
                    ImageView indicatorView = (ImageView) findViewById(R.id.iv_indicator);
                    indicatorView.setImageResource(R.drawable.ic_read_arrow_down);
                    txtBrief.setMaxLines(3);
                    txt.setText(R.string.xw_open_more_brief);
                }
                // The flag is flipped after the branch, so the next click takes the other path.
                txt.setSelected(!txt.isSelected());
            }
        });

        ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
        // Shared by the refresh icon and its text label: it starts the infinite rotation and
        // launches a new recommendation query, whose callback stops the rotation.
        View.OnClickListener mClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The animation keeps running until updateRecommendBook's callback calls
                // clearAnimation.
                ivRefresh.startAnimation(AnimationUtils.loadAnimation(XApp.getInstance().getApplicationContext(), R.anim.anim_full_rotation_infinitely));
                updateRecommendBook();
            }
        };

        ivRefresh.setOnClickListener(mClick);
        findViewById(R.id.txt_refresh).setOnClickListener(mClick);

        vBook1 = findViewById(R.id.v_book1);
        vBook2 = findViewById(R.id.v_book2);
        vBook3 = findViewById(R.id.v_book3);
        vRecommendTitle = findViewById(R.id.v_recommend_title);
        ivCover1 = (FrescoImageView) findViewById(R.id.iv_cover1);
        ivCover2 = (FrescoImageView) findViewById(R.id.iv_cover2);
        ivCover3 = (FrescoImageView) findViewById(R.id.iv_cover3);
        txtName1 = (TextView) findViewById(R.id.txt_name1);
        txtName2 = (TextView) findViewById(R.id.txt_name2);
        txtName3 = (TextView) findViewById(R.id.txt_name3);

        // The mClick variable is reused for the three recommendation cells; the earlier listener
        // is already attached to the refresh views.
        mClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is null until setRecommendBookView has filled the cells, so clicks
                // before that do nothing.
                BaseBook clickedBook = (BaseBook) v.getTag();
                if (clickedBook != null) {
                    startActivity(Instance(getApplicationContext(), clickedBook));
                }
            }
        };

        vBook1.setOnClickListener(mClick);
        vBook2.setOnClickListener(mClick);
        vBook3.setOnClickListener(mClick);


        vAdRoot = findViewById(R.id.ad_container);

        // Runs before the book loads so the ad container is already hidden or shown when content
        // appears.
        this.initAdmobAD();

        // initBookFromIntent returns false after calling finish, so the button label is only set
        // for a valid id. When the cache hits, updateView has already set it.
        if (initBookFromIntent()) {
            updateDownloadButtonView();
        }
    }

    /**
     * At most one download dialog is tracked; showDownloadDialog replaces it, and the download
     * callbacks only update it while it is showing.
     */
    DownloadDialog downloadDialog;

    /**
     * Builds a bottom-anchored, full-width dialog: "reward" dismisses it and opens the
     * subscription pay screen, and cancel only dismisses it.
     */
    private void showUpgradeVIPTipDialog(Activity mCtx) {
        final Dialog dialog = new Dialog(mCtx, R.style.dialog_noboder);
        View root = LayoutInflater.from(getApplicationContext()).inflate(R.layout.xw_upgrade_vip_dilaog, null);
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.findViewById(R.id.txt_reward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(XPayActivity.InstanceForSub(getApplicationContext()));
            }
        });

        root.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView mTxt = (TextView) root.findViewById(R.id.txt_tip);
        String tip = getResources().getString(R.string.xw_title_upgrade_vip_tip);
        // The string resource is formatted with no arguments and parsed as HTML, so markup in the
        // resource is rendered in the tip.
        CharSequence mHtmltip = Html.fromHtml(String.format(tip));
        mTxt.setText(mHtmltip);

        final Window wd = dialog.getWindow();
        WindowManager.LayoutParams lp = wd.getAttributes();
        wd.setWindowAnimations(R.style.dialog_noboder);
        wd.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Stretches the dialog to the full display width, since the content view is laid out
        // MATCH_PARENT inside the window.
        lp.width = getWindowManager().getDefaultDisplay().getWidth();

        wd.setAttributes(lp);
        // Showing a dialog on a finishing activity can fail, so show is skipped in that case.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /***
     * 更新下载按钮显示
     */
    private void updateDownloadButtonView() {
        // Does nothing while no book is loaded. Otherwise it picks the free-download or
        // pay-download label from PayUtil.isPayed on the book id.
        if (mSimpleBaseBook != null) {
            if(PayUtil.isPayed(mSimpleBaseBook.getId())){
                String html = getResources().getString(R.string.xw_download_offline_free);
                XMViewUtil.setText(btnDownload, html);
            }else{
                String html = String.format("" + getResources().getString(R.string.xw_download_offline_pay));
                XMViewUtil.setText(btnDownload, html);
            }
        }
    }

    /**
     * Validates the intent and starts loading; returns true only when loading was started. The
     * recommendation views are hidden first so that a reused activity (onNewIntent) does not show
     * the previous book's picks.
     */
    boolean initBookFromIntent() {
        vRecommendTitle.setVisibility(View.GONE);
        vBook1.setVisibility(View.GONE);
        vBook2.setVisibility(View.GONE);
        vBook3.setVisibility(View.GONE);

        mBookId = getIntent().getStringExtra("book_id");
        mDirId = getIntent().getStringExtra("dir_id");
        mStartBook = (BBNovel) getIntent().getSerializableExtra("book_data");
        // A missing or empty id cannot be looked up: the user sees an error toast and the activity
        // closes.
        if (TextUtils.isEmpty(mBookId)) {
            //没有传递数据
            ToastUtil.showToast("数据错误！");
            finish();
            return false;
        }

        // Ids with this prefix are rejected before any lookup: a notice toast is shown and the
        // activity finishes.
        if (mBookId.startsWith("8__")) {
            ToastUtil.showToast("非常抱歉，因版权方要求，该图书已下架！");
            finish();
            return false;
        }

        loadBookData(mBookId);

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because initBookFromIntent reads all extras through getIntent;
        // without it the old book would load again.
        setIntent(intent);
        initBookFromIntent();
    }

    /**
     * Deletions need no UI change on this page, so this callback is empty.
     */
    @Override
    public void onDownloadDeleted(String bookid) {
    }


    /**
     * Fallback used when the content fetcher returns no book. It queries the given Bmob table for
     * a row whose "id" equals mBookId and shows the first match. An empty result, a Bmob error or
     * an exception while building the query shows an error toast and closes the page.
     */
    private void loadBookFromBmobStep2(String tableName) {

        try {
            BmobQuery<BBNovel> query = new BmobQuery<BBNovel>(tableName);
            query.addWhereEqualTo("id", mBookId);
            query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
            //执行查询方法
            query.findObjectsByTable(new QueryListener<JSONArray>() {
                public void done(final JSONArray array, final BmobException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The listener can fire after the user left the page; a finishing
                            // activity must not be updated.
                            if (isFinishing()) {
                                return;
                            }
                            if (e == null) {
                                if (array != null && array.length() > 0) {
                                    dismissLoading();
                                    if (isFinishing()) {
                                        return;
                                    }

                                    // Only the first matching row is used; it is mapped to BBNovel
                                    // with Gson from its JSON text.
                                    JSONObject obj = array.optJSONObject(0);
                                    Gson gson = new Gson();
                                    BBNovel object = gson.fromJson(obj.toString(), BBNovel.class);

                                    // Stamps the fetch time; loadBookData compares it against a
                                    // one-day window to decide whether a cached book needs a
                                    // background sync.
                                    object.lastCacheTime = System.currentTimeMillis();

                                    mSimpleBaseBook = object;
                                    // Writing to the cache lets the next open of this book take
                                    // the fast cached path in loadBookData.
                                    XApp.getInstance().getDBHelper().syncCacheBook(mSimpleBaseBook);
                                    updateView(mSimpleBaseBook);
                                } else {
                                    dismissLoading();
                                    ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                                    finish();
                                }
                            } else {
                                dismissLoading();
                                ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                                finish();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
            finish();
        }
    }

    /**
     * Second-chance loader for Bmob-first sources: it calls the content fetcher on a background
     * thread, then posts back to the UI thread. A UIException is logged and treated like a null
     * result, which shows an error toast and finishes.
     */
    private void loadBookFromWebStep2(final BaseBookContentFetcher mFetcher) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                BBNovel object = null;
                try {
                    object = mFetcher.getBook(mBookId, mDirId);
                } catch (UIException e) {
                    e.printStackTrace();
                }
                final BBNovel fetchedBook = object;
                if (fetchedBook != null) {
                    // On success the book is stamped, cached and rendered; updateView itself
                    // returns early if the activity is finishing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            fetchedBook.lastCacheTime = System.currentTimeMillis();
                            mSimpleBaseBook = fetchedBook;
                            XApp.getInstance().getDBHelper().syncCacheBook(mSimpleBaseBook);
                            updateView(mSimpleBaseBook);
                        }
                    });


                } else {
                    // 无法获取数据！
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            if (isFinishing()) {
                                return;
                            }
                            ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the book for mBookId (the parameter itself is not read). The order is: cache, then the
     * intent's book, then the network. The network path depends on the source type: some types try
     * Bmob first and fall back to the fetcher, and all others try the fetcher first and fall back
     * to Bmob.
     */
    private void loadBookData(String mBookid) {
        // The loading dialog is cancelable; cancelling it counts as giving up, so the page closes
        // with a toast.
        showLoading(getResources().getString(R.string.hint_loading_data), true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ToastUtil.showToast(getResources().getString(R.string.hint_user_cancel_tip));
                finish();
            }
        });
        // The fetcher is chosen from the id, after setting it through setBookId. No fetcher for
        // that id means no way to load, so the page closes.
        BaseBook mBook = new BaseBook();
        mBook.setBookId(mBookId);
        final BaseBookContentFetcher mFetcher = BookContentFetcherCollection.getContentFetcher(mBook.id);

        final BaseBookContentFetcher fetcher = mFetcher;
        if(fetcher==null){
            dismissLoading();
            ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
            finish();
            return;
        }

        // Cache first: a hit lets the page render immediately without waiting for the network.
        mSimpleBaseBook = XApp.getInstance().getDBHelper().getCacheBook(mBookId);

        // A cache miss with launch data uses the launch data and caches it, so both count as a hit
        // below.
        if (mSimpleBaseBook == null && mStartBook != null) {
            mSimpleBaseBook = mStartBook;
            XApp.getInstance().getDBHelper().syncCacheBook(mSimpleBaseBook);
        }

        final int type = BookContentFetcherCollection.getBookSrcTypeFromBookId(mBookId);
        // Hit path: render now and drop the spinner, then only schedule a background sync when the
        // cached copy is stale. The network branches below are skipped completely.
        if (mSimpleBaseBook != null && fetcher != null) {
            updateView(mSimpleBaseBook);
            dismissLoading();

            long lastNow = System.currentTimeMillis();
            long lastDay = mSimpleBaseBook.lastCacheTime;
            // The window is 24*60*60*1000 = 86,400,000 ms. A copy cached 30 hours ago (108,000,000
            // ms) triggers ShelfDataSyncService.doSyncBook; one cached 2 hours ago does not.
            if ((lastNow - lastDay) >= 24 * 60 * 60 * 1000) {
                // 同步网络数据
                ShelfDataSyncService.doSyncBook(mSimpleBaseBook.id, mSimpleBaseBook.dirId);
            }
        } else {
            // 异步加载数据
            final String tableName = BookContentFetcherCollection.getBBookNameBySourceType(type);

            // Source types 4, 5 and 8 query Bmob first. Any other type goes through the fetcher
            // first and uses Bmob only as a fallback.
            if (type == 4 || type == 5 || type==8) {
                boolean isLoadFromNetError = false;
                try {
                    BmobQuery<BBNovel> query = new BmobQuery<BBNovel>(tableName);
                    query.addWhereEqualTo("id", mBookId);
                    query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
                    //执行查询方法
                    query.findObjectsByTable(new QueryListener<JSONArray>() {
                        public void done(final JSONArray array, final BmobException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    // object stays null on a Bmob error or an empty result; both
                                    // cases fall through to the fetcher.
                                    BBNovel object = null;
                                    if (e == null) {
                                        if (array != null && array.length() > 0) {
                                            dismissLoading();
                                            JSONObject obj = array.optJSONObject(0);
                                            Gson gson = new Gson();
                                            object = gson.fromJson(obj.toString(), BBNovel.class);
                                        }
                                    }

                                    // Only a parsed row is used directly; anything else retries
                                    // through loadBookFromWebStep2, which ends the page on
                                    // failure.
                                    if (object == null) {
                                        //从网络获取图书信息
                                        loadBookFromWebStep2(fetcher);
                                    } else {
                                        object.lastCacheTime = System.currentTimeMillis();
                                        mSimpleBaseBook = object;
                                        XApp.getInstance().getDBHelper().syncCacheBook(mSimpleBaseBook);
                                        updateView(mSimpleBaseBook);
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception thrown while building or sending the query means the callback
                    // will never run, so the fetcher fallback is started here instead.
                    isLoadFromNetError = true;
                }
                if (isLoadFromNetError) {
                    //从网络获取图书信息
                    loadBookFromWebStep2(fetcher);
                }
            } else {
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {

                        BBNovel object = null;
                        try {
                            // Any exception from the fetcher is logged and treated as a null
                            // result, which falls back to Bmob below.
                            object = fetcher.getBook(mBookId, mDirId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            final BBNovel fetchedBook = object;
                            // loadBookFromBmobStep2 is posted to the UI thread because its own
                            // listener and error handling touch views and the activity.
                            if (fetchedBook == null) {
                                //从Bmob获取图书信息
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadBookFromBmobStep2(tableName);
                                    }
                                });
                                return;
                            }

                            // Carries update-related state from the book held before the fetch, if
                            // any, onto the fresh copy.
                            if (mSimpleBaseBook != null) {
                                fetchedBook.syncBookUpdateState(mSimpleBaseBook);
                            }
                            fetchedBook.isUpdate();

                            // If the book is on the shelf, its record gets the fetched
                            // newChapterCount so the shelf reflects new chapters.
                            XWorkFavBook mHistoryBook = XApp.getInstance().getDBHelper().getFavBookByBookId(mBookId);

                            // mSimpleBaseBook is replaced on the background thread. The UI
                            // runnable below reads it afterwards, and by then it holds the fresh
                            // copy.
                            mSimpleBaseBook = fetchedBook;

                            if (mHistoryBook != null) {
                                mHistoryBook.setNewChapterCount(fetchedBook.newChapterCount);
                            }

                            mSimpleBaseBook.lastCacheTime = System.currentTimeMillis();
                            XApp.getInstance().getDBHelper().syncCacheBook(mSimpleBaseBook);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    dismissLoading();
                                    updateView(mSimpleBaseBook);
                                    // Broadcasts the new chapter count with the book id in obj and
                                    // the count in arg1. handleMessage in this class matches this
                                    // what value, so this page and any other subscriber re-render
                                    // with the count.
                                    XMessage updateMessage = XMessage.obtain();
                                    updateMessage.what = 271;
                                    updateMessage.obj = fetchedBook.id;
                                    updateMessage.arg1 = fetchedBook.newChapterCount;
                                    HermesEventBus.getDefault().post(updateMessage);
                                }
                            });

                        } catch (Exception ex) {
                            // Any failure after the fetch (cache sync, shelf lookup) ends with an
                            // error toast and closes the page.
                            ex.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                    if (isFinishing()) {
                                        return;
                                    }
                                    ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_book_info_error));
                                    finish();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Works out shelf membership by testing a record built from this book against a copy of the
     * shelf list, so the result depends on XWorkFavBook's equals.
     */
    private void updateView(BBNovel mBook) {
        List<XWorkFavBook> mBookList = new ArrayList<XWorkFavBook>(ShelfDataSyncService.getFavBooks());
        boolean bFav = mBookList.contains(XWorkFavBook.createFromFullBook(mBook));

        updateView(mBook, bFav);
    }

    /**
     * Renders every field for the book. It sets mSimpleBaseBook first, so all later click handlers
     * act on the book now shown, and returns early on a finishing activity so late network
     * callbacks do nothing.
     */
    private void updateView(BBNovel mBook, boolean bFav) {
        if (isFinishing()) {
            return;
        }
        mSimpleBaseBook = mBook;
        updateDownloadButtonView();

        vContent.setVisibility(View.VISIBLE);

        XMViewUtil.setText(txtName, mBook.getName());
        XMViewUtil.setText(txtAuthor, mBook.author);
        String content = BaseBookContentFetcher.formatBrief(mBook.brief);
        XMViewUtil.setText(txtBrief, ContentUtils.formatParagraph(content));

        // Zero or negative word counts hide both the value and its label rather than showing 0.
        if (mBook.words > 0) {
            txtWordsHint.setVisibility(View.VISIBLE);
            txtWords.setVisibility(View.VISIBLE);
            XMViewUtil.setText(txtWords, "" + mBook.words);
        } else {
            txtWordsHint.setVisibility(View.GONE);
            txtWords.setVisibility(View.GONE);
        }


        String mTxt = "";
        // The category name is looked up from the source type encoded in the book id together with
        // the book's categoryId.
        String categoryName = BookContentFetcherCollection.getCategoryNameByCategoryId(BookContentFetcherCollection.getBookSrcTypeFromBookId(mSimpleBaseBook.id), mSimpleBaseBook.categoryId);
        if (!TextUtils.isEmpty(categoryName)) {
            mTxt += "类别：" + categoryName;
        }

        // With no category, a default text is written but txtOther is hidden, so it is never
        // visible in that case.
        if (TextUtils.isEmpty(mTxt)) {
            mTxt = "类别：大神作品";

            txtOther.setVisibility(View.GONE);
        } else {
            txtOther.setVisibility(View.VISIBLE);
        }

        XMViewUtil.setText(txtOther, mTxt);


        XMViewUtil.setCoverData(ivCover, mBook.getCover(), R.color.ft_pic_placeholde_color);
        findViewById(R.id.v_dir).setVisibility(View.VISIBLE);
        findViewById(R.id.v_dir_divider).setVisibility(View.VISIBLE);
        // The listener reads mSimpleBaseBook at click time, so it opens the index of whichever
        // book is displayed then.
        findViewById(R.id.txt_dir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ReadsIndexActivity.Instance(getApplicationContext(), mSimpleBaseBook, null));
            }
        });

        // The update time is hidden when empty or when it equals this fixed date string; otherwise
        // the date is shown in colored HTML.
        if (TextUtils.isEmpty(mBook.updateDate) || mBook.updateDate.equalsIgnoreCase("2018-06-01")) {
            txtUpdateTime.setVisibility(View.GONE);
        } else {
            String mUpdateDate = "";
            AppSettings mSetting = AppSettings.getInstance();
            // In the translated-language mode the whole HTML string, tags included, goes through
            // ContentUtils.s2t before parsing.
            if (mSetting.isTransLanMode()) {
                mUpdateDate = ContentUtils.s2t("最后更新:" + "<font color=#ef64a5>" + mBook.updateDate + "</font>");
            } else {
                mUpdateDate = "最后更新:" + "<font color=#ef64a5>" + mBook.updateDate + "</font>";
            }
            XMViewUtil.setText(txtUpdateTime, Html.fromHtml(mUpdateDate));
            txtUpdateTime.setVisibility(View.VISIBLE);
        }


        // Captured by the toggle listener below; the same shelf record is added to or removed from
        // the shelf.
        final XWorkFavBook favBook = XWorkFavBook.createFromFullBook(mSimpleBaseBook);
        List<XWorkFavBook> mBookList = new ArrayList<XWorkFavBook>(ShelfDataSyncService.getFavBooks());

        TextView txtAddFav = (TextView) findViewById(R.id.btn_add_fav);
        // The badge defaults to the serializing icon. A finished book shows the finished icon in
        // both branches, and the update icon is only chosen for shelf books with a nonzero
        // newChapterCount.
        int bookTipResID=R.drawable.ft_read_book_status_lianzai;//连载中
        if (bFav) {
            txtAddFav.setSelected(true);
            if(mSimpleBaseBook.isFinished){
                bookTipResID=R.drawable.ft_read_book_status_wanben;
            }else if(mSimpleBaseBook.newChapterCount!=0){
                //更新
                bookTipResID=R.drawable.ft_read_book_status_gengxin;
            }
            ivBookWriteStatusTip.setImageResource(bookTipResID);
            txtAddFav.setBackgroundResource(R.drawable.xw_button_bg_4);
            XMViewUtil.setText(txtAddFav, getResources().getString(R.string.xw_hint_delete_to_fav));
        } else {
            txtAddFav.setSelected(false);


            if(mSimpleBaseBook.isFinished){
                bookTipResID=R.drawable.ft_read_book_status_wanben;
            }
            ivBookWriteStatusTip.setImageResource(bookTipResID);
            txtAddFav.setBackgroundResource(R.drawable.xw_button_bg_2);
            XMViewUtil.setText(txtAddFav, getResources().getString(R.string.xw_hint_add_to_fav));
        }

        // Toggles shelf membership. The current shelf list is re-read at click time to decide the
        // direction. The actual add or delete runs on a background thread, while the page
        // re-renders at once with the new state instead of waiting for it.
        txtAddFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<XWorkFavBook> mBookList = new ArrayList<XWorkFavBook>(ShelfDataSyncService.getFavBooks());
                boolean newFav = false;
                // The list copy is only changed locally; the stored shelf only changes through
                // ShelfDataSyncService in the runnable.
                if (mBookList.contains(favBook)) {
                    mBookList.remove(favBook);
                    newFav = false;

                    runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            ShelfDataSyncService.deleteBook(favBook);
                            ToastUtil.showToast("《" + favBook.getName() + "》" + getResources().getString(R.string.xw_hint_delete_to_fav_success));
                        }
                    });
                } else {
                    mBookList.add(favBook);
                    newFav = true;

                    runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            ShelfDataSyncService.addFavBooks(favBook);
                            ToastUtil.showToast("《" + favBook.getName() + "》" + getResources().getString(R.string.hint_shelf_add_book_success));
                        }
                    });
                }
                if (mSimpleBaseBook != null) {
                    updateView(mSimpleBaseBook, newFav);
                }
            }
        });

        // Draws the app-wide recommendation list first so the strip is filled right away; the
        // query started by updateRecommendBook then replaces the picks. An empty or null list
        // hides the strip until that query returns.
        List<BaseBook> mRecommendBooks = XApp.getInstance().getRecommendBooksList();
        if (mRecommendBooks != null && !mRecommendBooks.isEmpty()) {
            vRecommendTitle.setVisibility(View.VISIBLE);
            vBook1.setVisibility(View.VISIBLE);
            vBook2.setVisibility(View.VISIBLE);
            vBook3.setVisibility(View.VISIBLE);
            updateRecommendList(mRecommendBooks);
        } else {
            vRecommendTitle.setVisibility(View.GONE);
            vBook1.setVisibility(View.GONE);
            vBook2.setVisibility(View.GONE);
            vBook3.setVisibility(View.GONE);
        }

        // Each updateView call, including the one after a shelf toggle or an event, starts a new
        // recommendation query.
        updateRecommendBook();
    }

    /**
     * Shuffles in place: each index i is swapped with a random index in 0..size-1. For example,
     * with 4 books and draws 2, 2, 0, 3, positions 0↔2, 1↔2, 2↔0 and 3 (no swap) give a new order;
     * an empty list is left untouched.
     */
    private static void randList(List<BaseBook> books) {
        int max = books.size();
        Random xRandom = new Random(System.currentTimeMillis());
        for (int i = 0; i < books.size(); i++) {
            int num = xRandom.nextInt(max);
            if (num != i) {
                BaseBook current = books.get(i);
                books.set(i, books.get(num));
                books.set(num, current);
            }
        }
    }

    /**
     * Picks three distinct books by removing a random entry from a copy three times, so the
     * caller's list is unchanged. It needs at least three entries.
     */
    private void updateRecommendList(List<BaseBook> mBooks) {
        List<BaseBook> sysList = new ArrayList<BaseBook>(mBooks);

        BaseBook book1 = sysList.remove(new Random(System.currentTimeMillis()).nextInt(sysList.size()));
        BaseBook book2 = sysList.remove(new Random(System.currentTimeMillis()).nextInt(sysList.size()));
        BaseBook book3 = sysList.remove(new Random(System.currentTimeMillis()).nextInt(sysList.size()));

        setRecommendBookView(book1, book2, book3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.ft_book_detail, menu);
            MenuItem item = menu.findItem(R.id.ab_share);

            ShareActionProvider mShowAction = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // The share text includes the book name only when a book is loaded at the time the
            // menu is created; otherwise only the tip string is shared.
            String shareText = (mSimpleBaseBook != null ? "读" + "《" + mSimpleBaseBook.getName() + "》" : "") + getResources().getString(R.string.ft_share_book_tip);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            if (mShowAction != null) {
                mShowAction.setShareIntent(shareIntent);
            }
            return true;
        } catch (Exception e) {
            // Any inflation or provider failure is swallowed and no menu is shown.
            return false;
        }
    }

    /**
     * Queries Bmob for books in the same category as the displayed book, excluding its own id, and
     * shows three random ones. A missing srcType (<= 0) is derived from the id. With no known
     * category, only the id exclusion applies.
     */
    private void updateRecommendBook() {
        int mBookSrcType = mSimpleBaseBook.getSrcType() <= 0 ? BookContentFetcherCollection.getBookSrcTypeFromBookId(mSimpleBaseBook.id) : mSimpleBaseBook.getSrcType();
        String categoryName = BookContentFetcherCollection.getCategoryNameByCategoryId(mBookSrcType, mSimpleBaseBook.categoryId);

        BmobQuery<BBNovel> categoryQuery = new BmobQuery<BBNovel>();
        if (!TextUtils.isEmpty(categoryName)) {
            categoryQuery.addWhereEqualTo("category", categoryName);
        }
        BmobQuery<BBNovel> notEqualToQuery = new BmobQuery<BBNovel>();
        notEqualToQuery.addWhereNotEqualTo("id", mSimpleBaseBook.id);
        List<BmobQuery<BBNovel>> conditions = new ArrayList<>();
        conditions.add(categoryQuery);
        conditions.add(notEqualToQuery);
        // Candidates always come from the table mapped to source type 9, whatever the displayed
        // book's own source.
        BmobQuery<BBNovel> query = new BmobQuery<BBNovel>(BookContentFetcherCollection.getBBookNameBySourceType(9));

        //复合查询
        query.and(conditions);

        // A random skip in 0..14 with a limit of 6 varies the rows on each refresh: a skip of 7,
        // for example, returns rows 8 through 13 of the match set.
        query.setSkip(new Random(System.currentTimeMillis()).nextInt(15));
        query.setLimit(6);
        //执行查询方法
        query.findObjectsByTable(new QueryListener<JSONArray>() {
            public void done(final JSONArray array, final BmobException e) {
                if (isFinishing()) {
                    return;
                }
                // Stops the rotation started by the refresh click whatever the outcome, including
                // errors where array is null.
                ivRefresh.clearAnimation();
                final List<BBNovel> mBookList = new ArrayList<BBNovel>();
                if (array != null) {

                    JSONObject obj = null;
                    Gson gson = new Gson();
                    BBNovel object = null;
                    // Rows that are not JSON objects or that fail to map are skipped instead of
                    // failing the whole list.
                    for (int i = 0; i < array.length(); i++) {
                        obj = array.optJSONObject(i);
                        if (obj != null) {
                            object = gson.fromJson(obj.toString(), BBNovel.class);
                            if (object != null) {
                                mBookList.add(object);
                            }
                        }
                    }
                }

                List<BaseBook> candidates = new ArrayList<>();
                if (!mBookList.isEmpty()) {
                    // Fetched books are written to the cache off the UI thread, so opening one
                    // later can take the cached path in loadBookData.
                    runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            for (BBNovel novel : mBookList) {
                                XApp.getInstance().getDBHelper().syncCacheBook(novel);
                            }
                        }
                    });
                    for (BBNovel novel : mBookList) {
                        candidates.add(BaseBook.createBaseBook(novel));
                    }
                }

                //数量不够
                if (candidates.size() <= 6) {
                    // The app-wide recommendation list is added to fill up the candidate pool.
                    List<BaseBook> sysList = XApp.getInstance().getRecommendBooksList();
                    candidates.addAll(sysList);
                }
                randList(candidates);
                // At least four candidates are needed before the three cells are replaced;
                // otherwise the cells keep their current books.
                if (candidates.size() > 3) {
                    final BaseBook first = candidates.remove(0);
                    final BaseBook second = candidates.remove(0);
                    final BaseBook third = candidates.remove(0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRecommendBookView(first, second, third);
                        }
                    });
                }
            }
        });
    }


    /**
     * Fills the three recommendation cells and makes them visible. Each cell gets its book as its
     * tag, which the click listener uses to open that book's detail page.
     */
    private void setRecommendBookView(BaseBook book1, BaseBook book2, BaseBook book3) {
        vRecommendTitle.setVisibility(View.VISIBLE);
        vBook1.setVisibility(View.VISIBLE);
        vBook2.setVisibility(View.VISIBLE);
        vBook3.setVisibility(View.VISIBLE);
        String cover1 = book1.cover;
        XMViewUtil.setCoverData(ivCover1, cover1, R.color.ft_pic_placeholde_color);
        String cover2 = book2.cover;
        XMViewUtil.setCoverData(ivCover2, cover2, R.color.ft_pic_placeholde_color);
        String cover3 = book3.cover;
        XMViewUtil.setCoverData(ivCover3, cover3, R.color.ft_pic_placeholde_color);
        XMViewUtil.setText(txtName1, book1.title);
        XMViewUtil.setText(txtName2, book2.title);
        XMViewUtil.setText(txtName3, book3.title);

        vBook1.setTag(book1);
        vBook2.setTag(book2);
        vBook3.setTag(book3);
    }

    private void downloadBook() {
        // Downloading needs either the account's rate flag or the local rate setting; without
        // either, the rate-with-reward dialog is shown instead.
        boolean isRate=AccountSyncService.getAppUser().rateUsFlag||AppSettings.getInstance().getRateUs();
        if(isRate){
            LocalDownloadManagerService mService = LocalDownloadManagerService.Instance();
            if (mService != null) {
                // The service may not be running, in which case no download starts, but the book
                // is still added to the shelf.
                mService.startDownloadBook(BaseBook.createBaseBook(mSimpleBaseBook));
            }
            ShelfDataSyncService.addFavBooks(XWorkFavBook.createFromFullBook(mSimpleBaseBook));
        }else{
            XWFrameActivity.doShowRateUpWithRewardTipDialog(this);
        }
    }


    /**
     * Returns null when the download service is not running; DownloadDialog.init then shows the
     * waiting state.
     */
    RemoteDownloadState getDownloadState(String id) {
        LocalDownloadManagerService mService = LocalDownloadManagerService.Instance();
        if (mService != null) {
            return mService.getDownloadState(id);
        }
        return null;
    }

    /**
     * Callbacks are posted to the UI thread because they update dialog views. Only events for the
     * displayed book reach the dialog, and only while it is showing. A process of 0 or less is
     * shown as waiting, for example (0, 120) shows waiting and (30, 120) shows 25%.
     */
    @Override
    public void onDownloadStateChanged(final String id, final int process, final int max) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (id != null && mSimpleBaseBook != null && id.equals(mSimpleBaseBook.getId())) {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.updateProgress(process > 0 ? false : true, process, max);
                    }
                }
            }
        });
    }

    /**
     * Forwards completion for the displayed book to the visible dialog, which toasts on success
     * and dismisses itself.
     */
    @Override
    public void onDownloadStateFinished(final String id, final boolean completed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (id != null && mSimpleBaseBook != null && id.equals(mSimpleBaseBook.getId())) {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.onDownloadFinished(completed);
                    }
                }
            }
        });
    }


    /**
     * Replaces any existing dialog so only one receives progress callbacks. Constructing the
     * dialog already shows it and starts the download through init.
     */
    public void showDownloadDialog() {
        if (downloadDialog != null) {
            if (downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
        }
        downloadDialog = null;
        downloadDialog = new DownloadDialog(this);
        downloadDialog.show();
    }

    /**
     * Bottom-sheet dialog with a progress bar and text. It reaches its activity through a weak
     * reference in click handlers, and the activity's download callbacks drive its progress.
     */
    private static class DownloadDialog extends Dialog {
        WeakReference<XWNovelDetailActivity> activityRef;
        TextView txtDownloadPercent;
        ProgressBar downloadProgress;

        DownloadDialog(XWNovelDetailActivity mCtx) {
            super(mCtx, R.style.dialog_noboder);
            activityRef = new WeakReference<>(mCtx);
            init(mCtx);
        }


        /**
         * Converts chapter counts to a 0..100 bar. A max below 1 is treated as 100. Example:
         * process 37, max 120 gives 3700/120 = 30 with integer division, and the text shows 37/120
         * chapters.
         */
        void updateProgress(boolean isWatting, int process, int max) {
            if (!isWatting) {
                if (max < 1) {
                    max = 100;
                }
                int per = process * 100 / max;
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setMax(100);
                downloadProgress.setProgress(per);

                String download_progress_tip = "下载进度：" + process + "/" + max + "章";
                XMViewUtil.setText(txtDownloadPercent, download_progress_tip);
            } else {
                String download_watting_tip = "等待下载中...";
                XMViewUtil.setText(txtDownloadPercent, download_watting_tip);
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setMax(100);
                downloadProgress.setProgress(0);
            }
        }

        /**
         * Fills the bar when completed, and dismisses whatever completed reports. A dismiss error
         * is only logged.
         */
        void onDownloadFinished(boolean b) {
            if (b) {
                String download_finish_tip = "下载完成. . . ";
                ToastUtil.showToast(download_finish_tip);

                downloadProgress.setProgress(100);
            }

            try {
                if (isShowing()) {
                    dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null if the reference was never set or the activity has been collected; the read
         * button checks for this.
         */
        public XWNovelDetailActivity getWRObj() {
            return activityRef != null ? activityRef.get() : null;
        }

        /**
         * The order inside init matters: the initial state is read from the download service
         * before downloadBook runs, so a book not yet downloading shows the waiting text, and show
         * precedes downloadBook so the dialog is visible when the first progress callback arrives.
         */
        private void init(final XWNovelDetailActivity mUI) {
            View root = LayoutInflater.from(XApp.getInstance().getApplicationContext()).inflate(R.layout.xw_download_book_dialog, null);
            setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Dismisses the dialog and opens the reader for the displayed book, but only if the
            // activity is still alive and has a book.
            root.findViewById(R.id.btn_enter_read).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShowing()) {
                        dismiss();
                    }
                    XWNovelDetailActivity mUI = getWRObj();
                    if (mUI != null && !mUI.isFinishing() && mUI.mSimpleBaseBook != null) {
                        mUI.startActivity(XWNovelReadActivity.InstanceForReadedRecord(mUI.getApplicationContext(), mUI.mSimpleBaseBook));
                    }
                }
            });

            txtDownloadPercent = (TextView) root.findViewById(R.id.txt_download_persent);
            downloadProgress = (ProgressBar) root.findViewById(R.id.download_progress);
            root.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShowing()) {
                        dismiss();
                    }
                }
            });
            final Window wd = getWindow();
            WindowManager.LayoutParams lp = wd.getAttributes();
            wd.setWindowAnimations(R.style.dialog_noboder);
            wd.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // The dialog is stretched to the full display width, as in the VIP tip dialog.
            lp.width = mUI.getWindowManager().getDefaultDisplay().getWidth();
            wd.setAttributes(lp);
            {
                // 当前有下载任务
                final RemoteDownloadState downloadState = mUI.getDownloadState(mUI.mSimpleBaseBook.getId());
                // A running download shows its current share. For example, process 50 with max 200
                // gives 25%, and a max below 1 is again replaced by 100.
                if (downloadState != null && downloadState.isDownloading()) {
                    int max = downloadState.getMax();
                    if (max < 1) max = 100;
                    int per = downloadState.getProcess() * 100 / max;
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgress.setMax(100);
                    downloadProgress.setProgress(per);

                    String download_progress_tip = "下载进度：" + downloadState.getProcess() + "/" + max + "章";
                    XMViewUtil.setText(txtDownloadPercent, download_progress_tip);
                } else {
                    String download_watting_tip = "等待下载中...";
                    XMViewUtil.setText(txtDownloadPercent, download_watting_tip);
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgress.setMax(100);
                    downloadProgress.setProgress(0);
                }
            }
            // Nothing is shown or started if the activity is already finishing.
            if (!mUI.isFinishing()) {
                show();
                mUI.downloadBook();
            }
        }
    }

    private void initAdmobAD() {
        // The flag is set to false right before the check, so the container is hidden and mAdView
        // stays null as the code stands.
        bShowBannerAD = false;
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            vAdRoot.setVisibility(View.VISIBLE);
            this.mAdView = (XFBanner) findViewById(R.id.adView);
        }
    }


    @Override
    public void onResume() {
        if (mAdView != null) {
            mAdView.onResume();
        }

        // The toolbar shows the book title once a book is loaded and the generic detail title
        // before that.
        if (mSimpleBaseBook != null) {
            toolbar.setTitle(mSimpleBaseBook.title);
        } else {
            toolbar.setTitle(R.string.hint_book_detail);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the event bus and the download service so neither keeps sending to a
        // destroyed activity.
        HermesEventBus.getDefault().unregister(this);
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        LocalDownloadManagerService.unregister(this);
        super.onDestroy();
    }


    /**
     * Runs on the main thread. The first case updates the displayed book's newChapterCount from a
     * message whose obj is the book id and whose arg1 is the count, as posted from loadBookData,
     * then re-renders. The other case re-renders the current book as is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage message) {
        if (isFinishing()) {
            return;
        }
        if (message.what == 271) {
            String bookId = (String) message.obj;
            int newChapterCount = message.arg1;
            // Messages for other books are ignored, so a count update only changes the page
            // showing that book.
            if (bookId != null && mSimpleBaseBook != null && mSimpleBaseBook.getId() != null && mSimpleBaseBook.getId().equals(bookId)) {
                mSimpleBaseBook.newChapterCount = newChapterCount;
                updateView(mSimpleBaseBook);
            }
        } else if (message.what == 257) {
            if (mSimpleBaseBook != null) {
                updateView(mSimpleBaseBook);
            }
        }
    }
}
