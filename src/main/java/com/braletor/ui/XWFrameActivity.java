/*
 * Runs the main bookshelf screen. It shows a grid of favourite books, a navigation drawer with the
 * account's tier, diamonds and VIP status, and buttons for the book city and night mode. Bus
 * messages on the main thread, download-service callbacks and shelf-sync runnables all update the
 * shared ReadingAdapter and the drawer views, and each first checks that the activity is not
 * finishing. Interstitial and reward ads are created per activity in onCreate but published
 * through static fields, so static helpers and other screens can show them. onResume, onPause and
 * onDestroy pass the lifecycle on to whichever ads those fields hold, and static dialog helpers
 * cover the reward offer, VIP upgrade, diamond exchange and the rate-us download gate.
 */
package com.braletor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.api.bb.UserAppState;
import com.api.bb.XWorkFavBook;
import com.api.net.NetWorkUtil;
import com.download.LocalDownloadManagerService;
import com.download.RemoteDownloadState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.dialog.ConfirmDialog;
import com.brimeto.base.dialog.FavReadsManageDialog;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.XMessage;
import com.braletor.PathUtil;
import com.braletor.ad.MXRConfig;
import com.braletor.api.beans.AppUser;
import com.braletor.app.util.AppSettings;
import com.braletor.app.util.ToastUtil;
import com.braletor.content.AccountSyncService;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.ppdata.SKUItemV2;
import com.braletor.read.BB_CommonText;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.widget.FTGridView;
import com.braletor.widget.XMViewUtil;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.shuyu.frescoutil.FrescoHelper;
import com.xtime.wr.WRRunnable;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.mx.ad.InterAdCallBack;
import org.mx.ad.XFInterAd;
import org.mx.ad.XRewardAd;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class XWFrameActivity extends BaseAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, LocalDownloadManagerService.LoalDownloadCallBack {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start the screen from a non-activity context.
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and finishes the activities
     * stacked above it, rather than stacking a second shelf screen.
     */
    public static Intent Instance(Context context) {
        Intent cIntent = new Intent(context, XWFrameActivity.class);
        cIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return cIntent;
    }

    /**
     * Request code passed to getErrorDialog when Google Play services report a user-resolvable
     * error in onCreate.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private NavigationView navigationView;
    private FrescoImageView ivAvatar;
    private TextView txtNickName;
    private TextView txtVipStatus;
    private FrescoImageView ivLevel;
    private FrescoImageView ivNoAd;
    private TextView txtWealthTip;
    /**
     * True between onResume and onPause. The shelf-sync UI runnable shows its success toast only
     * while this is true.
     */
    private boolean isFrontUI = false;
    /**
     * Set in onDestroy so that the download-service setup, posted from onCreate with a one-second
     * delay, does not run for a destroyed activity.
     */
    private boolean hasDestroyed = false;
    /**
     * These are this activity's own ad instances. onDestroy compares them with the static fields,
     * so it clears a static only while it still points at this activity's ad and not at one a
     * newer instance installed.
     */
    private XFInterAd ownInterAd;
    private XRewardAd ownRewardAd;

    /**
     * Static so the static helpers below can reach the ad without an activity reference. Each
     * onCreate replaces it and onDestroy clears it while it still holds that activity's ad.
     */
    static XFInterAd interAd;

    /**
     * Static for the same reason as interAd. onCreate recreates it and onDestroy nulls it while it
     * still holds that activity's ad, so a null check is needed before every use.
     */
    public static XRewardAd xRewardAd;
    /**
     * Registered on the reward ad in onCreate and removed in onDestroy. When the ad reports ready,
     * it moves to the UI thread and offers the reward dialog on whatever activity XApp reports as
     * last, which need not be this one. It skips the dialog when that activity is null or
     * finishing, or when ads are switched off globally.
     */
    private XRewardAd.onRewardReady rewardCallBack = new XRewardAd.onRewardReady() {


        @Override
        public void onRewardReady() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity mActivity = XApp.getInstance().getLastAcitivty();
                    if (mActivity == null || mActivity.isFinishing()) {
                        return;
                    }

                    if (XApp.getInstance().getAppConfig().isShowADGlobal()) {
                        showRewardTipDialog(mActivity);
                    }
                }
            });
        }
    };

    /**
     * The cancel button only dismisses the dialog. The reward button plays the static reward ad,
     * which does nothing when that field is null, and then dismisses. The dialog is 90% of the
     * screen width, for example 972 px on a 1080 px screen, and it is shown only if the activity
     * is not finishing.
     */
    public static void showRewardTipDialog(final Activity activity) {
        final Dialog cDialog = new Dialog(activity, R.style.dialog_noboder);
        LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
        View contentView = inflater.inflate(R.layout.wm_reward_tip_dialog, null);
        cDialog.setContentView(contentView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cDialog.dismiss();
            }
        });
        contentView.findViewById(R.id.txt_reward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showReward();
                cDialog.dismiss();

            }
        });
        // The tip string is formatted with the fixed number 10 and then parsed as HTML, so the
        // resource needs exactly one numeric format specifier and may contain markup.
        TextView txtTip = (TextView) contentView.findViewById(R.id.txt_tip);
        txtTip.setText(Html.fromHtml(
                String.format(
                        XApp.getInstance().getResources().getString(R.string.xw_earn_diamond_vip_tip),
                        10 ))
        );
        Window window = cDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.CENTER);
        wl.width = (int) (XApp.getInstance().getScreenWidth() * 0.9f);

        window.setAttributes(wl);
        if (!activity.isFinishing()) {
            cDialog.show();
        }
    }

    /**
     * Goes through the static field, so it plays whichever reward ad the most recent onCreate
     * installed, and does nothing once onDestroy has cleared it.
     */
    private static void showReward() {
        if (xRewardAd != null) {
            xRewardAd.show();
        }
    }

    // This method will be invoked in the ui thread that subscribed.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage message) {
        // Events can arrive while the activity is closing. Returning early keeps a closing
        // activity from touching the adapter or opening dialogs. The same check is repeated inside
        // each case.
        if (isFinishing()) {
            return;
        }

        switch (message.what) {
            // new feedback reply
            case 1027: {
                if (isFinishing()) {
                    return;
                }

                // Redraws the drawer so the feedback item's title follows hasNewReply. An arg1 of
                // 1 also opens the new-reply dialog.
                updateLeftDrawerView();

                if (message.arg1 == 1) {
                    showNewFeedbackReplyTipDialog();
                }
            }
            break;

            // shelf changed: reload the favourite list
            case 257: {
                if (isFinishing()) {
                    return;
                }

                // The service list is copied before it goes to the adapter, so the adapter is not
                // handed the service's own list. An empty list returns without calling setDatas,
                // so the grid keeps its previous books.
                List<XWorkFavBook> favList = new ArrayList<XWorkFavBook>(
                        ShelfDataSyncService.getFavBooks());
                if (favList == null || favList.isEmpty()) {
                    return;
                }
                mShelfBookAdapter.setDatas(favList);

            }
            break;
            // Reloads the shelf as case 257 does, but into a LinkedList and inside a try. An
            // exception from the service or the adapter is printed and does not propagate out of
            // handleMessage. A null or empty list leaves the grid unchanged.
            case 270: {
                if (isFinishing()) {
                    return;
                }

                try {
                    List<XWorkFavBook> favList = ShelfDataSyncService.getFavBooks();
                    if (favList == null || favList.isEmpty()) {
                        return;
                    }
                    mShelfBookAdapter.setDatas(new LinkedList<XWorkFavBook>(favList));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            // new chapter count of a shelf book
            case 271: {
                if (isFinishing()) {
                    return;
                }
                // obj carries the book id and arg1 carries the new chapter count.
                String bookId = (String) message.obj;
                int newChpCnt = message.arg1;

                // This probe book holds only the id. indexOf finds the shelf entry through
                // XWorkFavBook.equals, so the lookup works only if that equals matches two books
                // by id.
                XWorkFavBook book = new XWorkFavBook();
                book.setBookId(bookId);
                List<XWorkFavBook> favList = ShelfDataSyncService.getFavBooks();

                try {
                    int idx = favList.indexOf(book);
                    if (idx != -1) {
                        // The count is written into the element of the service's own list, so it
                        // stays there, and the adapter then gets a LinkedList copy. An unknown id
                        // gives -1 and changes nothing; a null list throws, and the catch prints
                        // it.
                        XWorkFavBook target = favList.get(idx);
                        if (target != null) {
                            target.setNewChapterCount(message.arg1);
                            mShelfBookAdapter.setDatas(new LinkedList<XWorkFavBook>(favList));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            break;

            // user account synced
            case 1025: {
                if (isFinishing()) {
                    return;
                }

                // Stops the endless rotation that doSyncUserAccount started on the sync icon, then
                // redraws the drawer with the synced account.
                if (btnSync != null) {
                    btnSync.clearAnimation();
                }
                updateLeftDrawerView();
            }
            break;

        }
    }

    private FTGridView gvShelf;
    private ReadingAdapter mShelfBookAdapter;

    private ImageView btnSync;

    /**
     * Starts the account sync and spins the account icon with no end; only the 1025 bus message
     * stops the spin. The activity is passed inside a WeakReference, so the sync holds no strong
     * reference to it.
     */
    private void doSyncUserAccount() {
        btnSync.startAnimation(AnimationUtils.loadAnimation(XApp.getInstance().getApplicationContext(), R.anim.anim_full_rotation_infinitely));
        AccountSyncService.doSyncAccountSynclyWithUI(new WeakReference<BaseAppCompatActivity>(XWFrameActivity.this));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so handleMessage receives events for this
        // instance's lifetime.
        HermesEventBus.getDefault().register(this);

        setContentView(R.layout.ft_frame_main);

        NetWorkUtil.registerNetStateChangeReceiver(getApplicationContext());

        // Each onCreate replaces the static ads with this instance's, so the static helpers act on
        // the newest frame activity's ads. The reward callback is attached before load() so that
        // it is in place before loading starts.
        interAd = null;
        interAd = ownInterAd = new XFInterAd(this);

        xRewardAd = null;
        xRewardAd = ownRewardAd = new XRewardAd(this);
        xRewardAd.addCallBack(rewardCallBack);

        xRewardAd.load();

        StatusBarCompat.compat(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // This local TextView is the book-city button. It is separate from the btnSync field, the
        // account-sync icon that initView assigns. Each click raises the stored book-store count
        // by one, for example from 4 to 5, and then opens the book city.
        TextView btnSync = (TextView) findViewById(R.id.btn_app_sync);
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int bookStoreCnt = AppSettings.getInstance().getBookStoreCnt();
                bookStoreCnt++;
                AppSettings.getInstance().updateBookStoreCount(bookStoreCnt);
                startActivity(X_BookCityActivity.Instance(getApplicationContext(), false));
            }
        });
        // Flips night mode, mirrors it in the button's selected state and stores the matching
        // reading theme, NIGHT or CLASSIC. flush() then persists the setting, and nightHelper is
        // notified when it is present.
        final View btnNightMode = findViewById(R.id.btn_app_night_mode);
        btnNightMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XApp.getInstance().setNightMode(!XApp.getInstance().isNightMode());
                btnNightMode.setSelected(XApp.getInstance().isNightMode());
                if(XApp.getInstance().isNightMode()){
                    XApp.getInstance().getAppSetting().setReadStyle(ReadThemeName.NIGHT);
                }else {
                    XApp.getInstance().getAppSetting().setReadStyle(ReadThemeName.CLASSIC);
                }
                XApp.getInstance().getAppSetting().flush();

                if(nightHelper != null ){
                    nightHelper.onResume();
                }
            }
        });
        btnNightMode.setSelected(XApp.getInstance().isNightMode());
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's drawer indicator to the drawer. syncState makes the
        // indicator match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        // initView must run first, because updateLeftDrawerView and the grid listeners below use
        // the views it looks up.
        initView();
        updateLeftDrawerView();

        // The adapter starts with a LinkedList copy of the shelf. The grid listeners read books
        // back by position through the same adapter, so the positions they receive follow the
        // adapter's order.
        mShelfBookAdapter = new ReadingAdapter(this.getApplicationContext());

        mShelfBookAdapter.setDatas(new LinkedList<XWorkFavBook>(ShelfDataSyncService.getFavBooks()));
        gvShelf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final XWorkFavBook book = mShelfBookAdapter.getItem(position);

                startActivity(XWNovelReadActivity.InstanceForShelf(getApplicationContext(),
                                book));
            }
        });
        // A long press opens the management dialog for books with a non-empty name. It always
        // returns true, which consumes the press so no ordinary item click follows.
        gvShelf.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final XWorkFavBook book = mShelfBookAdapter.getItem(position);
                String bookName = book.getName();
                if (book != null && !TextUtils.isEmpty(bookName)) {
                    FavReadsManageDialog.newInstance(XWFrameActivity.this.getBaseContext(),
                                    bookName, false, book)
                            .setFrameActivity(XWFrameActivity.this).show(XWFrameActivity.this);
                }
                return true;
            }
        });


        gvShelf.setAdapter(mShelfBookAdapter);
        mShelfBookAdapter.notifyDataSetChanged();

        // Loads the remote ad configuration. The first BB_CommonText whose type equals
        // mrg_config_v2 has its content parsed as MXRConfig JSON and stored through setADC. A null
        // or empty result, a null entry, a null parse or a parse exception leaves the stored
        // configuration as it was.
        BmobQuery<BB_CommonText> query = new BmobQuery<BB_CommonText>();
        //设置查询条件
        query.addWhereEqualTo("type", BB_CommonText.mrg_config_v2);
        //执行查询方法
        query.findObjects(new FindListener<BB_CommonText>() {
            @Override
            public void done(List<BB_CommonText> object, BmobException e) {
                if (object == null || object.isEmpty()) {
                    return;
                }

                BB_CommonText adConfigText = object.get(0);
                if (adConfigText == null) {
                    return;
                }

                try {
                    Gson gson = new Gson();
                    MXRConfig adConfig = gson.fromJson(adConfigText.content, MXRConfig.class);

                    if (adConfig != null) {
                        AppSettings.getInstance().setADC(adConfig);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        // When Play services are available, the free-space check runs now. Otherwise a
        // user-resolvable error shows Google's resolution dialog, and the first onResume can still
        // run the check. Any exception from the dialog is printed, not thrown.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this.getApplicationContext());
        if (result == ConnectionResult.SUCCESS) {
            checkCacheState();

        } else {
            try {
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 延迟初始化
        Handler delayHandler = new Handler(Looper.getMainLooper());
        // Download-service setup waits one second and is skipped if onDestroy has already run.
        // Registering this activity is what sends the onDownload callbacks below into the shelf
        // adapter.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasDestroyed) {
                    return;
                }
                LocalDownloadManagerService.Init();
                LocalDownloadManagerService.register(XWFrameActivity.this);
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start drawer. Only when the drawer is closed does it fall
        // through to the default behaviour.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Read and cleared by the shelf-sync UI runnable, which toasts success only while this is set.
     */
    private boolean isSyncingShelf = false;

    @Override
    public void onDownloadStateChanged(String book_id, int cur_pos, int max) {
        // runOnUiThread runs the body at once when it is already on the UI thread and posts it
        // there otherwise. The adapter is therefore changed on the UI thread whichever thread
        // reports progress.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (mShelfBookAdapter == null) {
                    return;
                }
                ReadingAdapter.State state = new ReadingAdapter.State();
                state.downloadedCount = cur_pos;
                // A max below 1 is replaced by 100, so the adapter never gets a zero or negative
                // total; for example cur_pos 30 with max 0 becomes 30 of 100. The grid is redrawn
                // only when putState returns true.
                state.totalCount = max < 1 ? 100 : max;

                if (mShelfBookAdapter.putState(book_id, state)) {
                    mShelfBookAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onDownloadStateFinished(final String book_id, final boolean isSuccess) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (mShelfBookAdapter == null) {
                    return;
                }
                // The progress state is removed in every case. The toast and the redraw happen
                // only when the book is in the adapter and had a state, so a finish for an
                // untracked book stays silent.
                ReadingAdapter.State state = mShelfBookAdapter.removeState(book_id);
                XWorkFavBook book = mShelfBookAdapter.getItemById(book_id);
                if (book != null && state != null) {
                    if (isSuccess) {
                        ToastUtil.showToast("<<" + book.getName() + ">>离线缓存完成！");
                    } else {
                        ToastUtil.showToast("<<" + book.getName() + ">>下载出错，稍后重试!");
                    }
                    mShelfBookAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onDownloadDeleted(final String book_id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (mShelfBookAdapter == null) {
                    return;
                }
                // Removes any progress state for the deleted book and then always redraws, even
                // when no state existed.
                mShelfBookAdapter.removeState(book_id);
                mShelfBookAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Syncs the shelf data and records the sync time, then posts the UI update to the activity if
     * it can still be reached and is not finishing. The activity is reached only through getWRObj,
     * and the code treats its result as nullable.
     */
    private static class ShelfDataSyncRunnnable extends WRRunnable<XWFrameActivity> {
        public ShelfDataSyncRunnnable(XWFrameActivity wrObj) {
            super(wrObj);
        }

        @Override
        public void run() {
            ShelfDataSyncService.syncShelfData();

            AppSettings.getInstance().saveSyncTime();

            final XWFrameActivity wrObj = getWRObj();

            if (wrObj == null || wrObj.isFinishing()) {
                return;
            }

            wrObj.runOnUiThread(new ShelfDataSyncUpdateUIRunnnable(wrObj));
        }
    }

    /**
     * Runs on the UI thread. It reloads the grid from the synced list and leaves the grid
     * unchanged when that list is null or empty. It shows a success toast only if the activity is
     * in front and isSyncingShelf is set, then clears isSyncingShelf.
     */
    private static class ShelfDataSyncUpdateUIRunnnable extends WRRunnable<XWFrameActivity> {
        public ShelfDataSyncUpdateUIRunnnable(XWFrameActivity wrObj) {
            super(wrObj);
        }

        @Override
        public void run() {
            XWFrameActivity wrObj = getWRObj();
            if (wrObj == null || wrObj.isFinishing()) {
                return;
            }

            try {
                List<XWorkFavBook> favList = ShelfDataSyncService.getFavBooks();
                if (favList != null && !favList.isEmpty()) {
                    wrObj.mShelfBookAdapter.setDatas(new LinkedList<XWorkFavBook>(favList));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (wrObj.isFrontUI && wrObj.isSyncingShelf) {
                ToastUtil.showToast("同步成功！");
            }

            wrObj.isSyncingShelf = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_vip) {
            startActivity(XPayActivity.InstanceForSub(getApplicationContext()));
        } else if (id == R.id.nav_exchange_vip) {
            doExchangeVIP(this);
        } else if (id == R.id.nav_read_sublist) {
            startActivity(X_XWSubBookListActivity.Instance(getApplicationContext()));
        } else if (id == R.id.nav_read_history) {
            startActivity(X_XWHistoryActivity.Instance(getApplicationContext()));
        } else if (id == R.id.nav_rate) {
            // Opens the store page for this package. If no app can handle the market URI, the
            // exception is caught and a not-supported toast is shown. The rated state is then
            // recorded in XApp, in the user state's field and in its stored value, and persisted
            // whether or not the store opened.
            Uri uri = Uri.parse(
                    "market://details?id=" + XApp.getInstance().getAppPackName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                ToastUtil.showToast(getResources().getString(R.string.ft_hint_not_support_rate_us));
            }
            XApp.getInstance().setUserRateState(true);

            UserAppState appUserState = XApp.getInstance().getAppUserState();
            appUserState.setValue("rateState", true);
            appUserState.rateState = true;

            XApp.getInstance().updateUserAppState();

        } else if (id == R.id.nav_feedback) {
            startActivity(X_FeedBackActivity.Instance(getApplicationContext()));
        } else if (id == R.id.nav_setting) {
            startActivity(X_SettingsActivity.Instance(getApplicationContext()));
        }

        // Every selection ends by closing the drawer. Returning true marks the tapped item as
        // selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * All drawer widgets are looked up in the navigation view's first header view, index 0;
     * gvShelf is the only one taken from the activity layout. A tap on the account area starts an
     * account sync.
     */
    private void initView() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        txtWealthTip = (TextView) navigationView.getHeaderView(0).findViewById(R.id.txt_wealth);
        ivAvatar = (FrescoImageView) navigationView.getHeaderView(0).findViewById(R.id.iv_avatar);
        txtNickName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.txt_nickName);
        txtVipStatus = (TextView) navigationView.getHeaderView(0).findViewById(R.id.txt_vip_status);
        gvShelf = (FTGridView) findViewById(R.id.gv_shelf);
        ivNoAd = (FrescoImageView) navigationView.getHeaderView(0).findViewById(R.id.iv_noad);
        ivLevel = (FrescoImageView) navigationView.getHeaderView(0).findViewById(R.id.iv_king);

        View btnAccount = navigationView.getHeaderView(0).findViewById(R.id.v_account);
        btnSync = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.iv_account_sync);
        btnAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSyncUserAccount();
            }
        });

    }

    /**
     * Formats the expiry date with a pattern read from resources and puts a resource prefix in
     * front. The caller parses the result as HTML. The SimpleDateFormat uses the default locale.
     */
    private String getVipExpiredDescString(Date expiredDate) {
        SimpleDateFormat format = new SimpleDateFormat(getResources().getString(R.string.hint_user_vip_status_expired_date_formatter));
        return getResources().getString(R.string.hint_user_vip_status_expired_date_formatter_preix)
                + format.format(expiredDate);
    }

    /**
     * Fills the drawer from the cached account. The feedback item's title always follows
     * hasNewReply, but the other widgets are changed only when a user exists, so with a null user
     * they keep their earlier content.
     */
    private void updateLeftDrawerView() {
        AppUser user = AccountSyncService.getAppUser();
        if (XApp.getInstance().getAppUserState().hasNewReply) {
            navigationView.getMenu().findItem(R.id.nav_feedback).setTitle(
                    Html.fromHtml(getResources().getString(R.string.ft_title_left_item_feedback_newpley)));
        } else {
            navigationView.getMenu().findItem(R.id.nav_feedback).setTitle(
                    getResources().getString(R.string.ft_title_left_item_feedback));
        }
        if (user != null) {
            FrescoHelper.loadFrescoImageCircle(ivAvatar, "",
                    R.drawable.mx_user_default_avatar, false);

            // The nickname is one of three tier labels, checked in order: super VIP first, then
            // VIP, then everyone else.
            XMViewUtil.setText(txtNickName, user.isSuperVIP() ? "状元" : user.isVIP() ? "秀才" : "书童");

            // setCompoundDrawables needs explicit bounds, so the diamond icon is sized to its
            // intrinsic width and height before it is placed to the left of the wealth text.
            Drawable drawable = getResources().getDrawable(R.drawable.xw_ic_diamond);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            txtWealthTip.setCompoundDrawables(drawable, null, null, null);

            txtWealthTip.setText(Html.fromHtml(String.format(
                    getResources().getString(R.string.xw_wealth_tip), user.getDiamonds())));

            txtVipStatus.setVisibility(View.VISIBLE);


            // The no-ad badge appears when the ad-removal flag is set or the user is a super VIP.
            // Super VIPs get the no-ad icon and the others get the alternate icon. The level badge
            // appears for any VIP, in gold for super VIPs.
            ivNoAd.setVisibility(user.removeADFlag || user.isSuperVIP() ? View.VISIBLE : View.GONE);
            if (user.removeADFlag || user.isSuperVIP()) {
                FrescoHelper.loadFrescoImage(ivNoAd, "", user.isSuperVIP() ? R.drawable.wx_ic_no_ad : R.drawable.xw_ic_bo_king, false);
            }
            ivLevel.setVisibility(user.isVIP() ? View.VISIBLE : View.GONE);
            if (user.isVIP()) {
                FrescoHelper.loadFrescoImage(ivLevel, "", user.isSuperVIP() ? R.drawable.xw_ic_golden_king : R.drawable.xw_ic_bo_king, false);
            }

            // A VIP with an expiry date gets the formatted date, a VIP without one gets the super
            // text, and non-VIPs get the common text.
            if (user.isVIP()) {
                if (user.getVIPExpiredDate() != null) {
                    txtVipStatus.setText(Html.fromHtml(getVipExpiredDescString(user.getVIPExpiredDate())));
                } else {
                    txtVipStatus.setText(Html.fromHtml(getResources().getString(R.string.hint_user_vip_status_super)));
                }
            } else {
                txtVipStatus.setText(Html.fromHtml(getResources().getString(R.string.hint_user_vip_status_common)));
            }

            txtNickName.setOnClickListener(null);

        }
    }

    /**
     * The order is: bus unregister, network receiver, ads, then downloads. Each ad step is wrapped
     * so one failure does not stop the rest. The static reward ad, if still this activity's, and
     * the callback are nulled in finally, whatever happened before.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hasDestroyed = true;
        HermesEventBus.getDefault().unregister(this);

        try {
            NetWorkUtil.unRegisterNetStateChangeReceiver(getApplicationContext());
        } catch (Exception ex) {
        }

        try {
            ownInterAd.onDestroy();
            if (interAd == ownInterAd) {
                interAd = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (ownRewardAd != null) {
                ownRewardAd.removeCallBack(rewardCallBack);
            }
            ownRewardAd.onDestroy();
        } catch (Exception e) {
        } finally {
            if (xRewardAd == ownRewardAd) {
                xRewardAd = null;
            }
            rewardCallBack = null;
        }

        // The activity is unregistered before the service is torn down, so it is off the callback
        // list first.
        LocalDownloadManagerService.unregister(this);
        LocalDownloadManagerService.Destroy();

    }

    private boolean hasCheckSdCard = false;

    private boolean isFirst = true;

    /**
     * Warns that storage is low with a single acknowledge button. Neither click branch takes any
     * further action.
     */
    private void showDiskNotEnoughTipDialog() {
        ConfirmDialog.newInstance("disk_tip_dialog", this,
                        new ConfirmDialog.ConfirmDialogClickListener() {
                            @Override
                            public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn clickedBtn) {
                                switch (clickedBtn) {
                                    case LEFT:
                                        break;

                                    case RIGHT:
                                        break;
                                }
                            }
                        }, 1,
                        null, null,
                        getResources().getString(R.string.ft_hint_i_known),
                        getResources().getString(R.string.ft_hint_cache_not_enought),
                        ConfirmDialog.HightLightingButtonType.RIGHT)
                .show(getFragmentManager(), System.currentTimeMillis());
    }

    /**
     * Either button clears hasNewReply, both the field and its stored value, and persists the
     * state, so onResume stops scheduling this dialog until the flag is set again. The right
     * button also opens the feedback screen.
     */
    private void showNewFeedbackReplyTipDialog(){
        ConfirmDialog.newInstance("new_reply_dialog", this,
                        new ConfirmDialog.ConfirmDialogClickListener() {
                            @Override
                            public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn clickedBtn) {
                                switch (clickedBtn) {
                                    case LEFT:
                                        XApp.getInstance().getAppUserState().hasNewReply = false;
                                        XApp.getInstance().getAppUserState().setValue(
                                                "hasNewReply",
                                                false
                                        );
                                        XApp.getInstance().updateUserAppState();
                                        break;

                                    case RIGHT:
                                        startActivity(X_FeedBackActivity.Instance(getApplicationContext()));

                                        XApp.getInstance().getAppUserState().hasNewReply = false;
                                        XApp.getInstance().getAppUserState().setValue(
                                                "hasNewReply",
                                                false
                                        );
                                        XApp.getInstance().updateUserAppState();
                                        break;
                                }
                            }
                        },
                        null,
                        getResources().getString(R.string.ft_hint_rate_us_cancel),
                        getResources().getString(R.string.ft_hint_ok),
                        getResources().getString(R.string.ft_hint_new_reply_us_tip),
                        ConfirmDialog.HightLightingButtonType.RIGHT)
                .show(getFragmentManager(), System.currentTimeMillis());
    }

    /**
     * Shows the low-disk warning when getSdcardFreeSize for the root path returns less than
     * 524288. For example, a result of 400000 shows it and 600000 does not.
     */
    private final void checkCacheState() {
        long freeSpace = PathUtil.getSdcardFreeSize(PathUtil.getRootPath());
        if (freeSpace < 524288L) {
            showDiskNotEnoughTipDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The ads are resumed through the static fields, which may hold a newer instance's ads
        // rather than this one's.
        if (interAd != null) {
            interAd.onResume();
        }
        if (xRewardAd != null) {
            xRewardAd.onResume(this);
        }
        isFrontUI = true;

        findViewById(R.id.btn_app_night_mode).setSelected(XApp.getInstance().isNightMode());

        // The first resume, and any resume while a feedback reply is pending, schedules a task 250
        // ms later. That task shows the reply dialog if a reply is pending and otherwise runs the
        // free-space check once. After it runs, hasCheckSdCard stays true, so later resumes with
        // no pending reply skip the task.
        if (!XApp.getInstance().getAppUserState().hasNewReply && hasCheckSdCard) {
            isFirst = false;
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new java.lang.Runnable() {
                @Override
                public void run() {
                    if(XApp.getInstance().getAppUserState().hasNewReply){
                        showNewFeedbackReplyTipDialog();
                    } else {
                        if (!hasCheckSdCard) {
                            checkCacheState();
                        }
                    }
                    hasCheckSdCard = true;
                }
            }, 250l);
        }
    }


    /**
     * Does nothing unless XApp allows the rate-us prompt. Declining only shows a toast. Accepting
     * opens the store page, falls back to a toast when no app handles the market URI, and then
     * marks the user as rated and persists it.
     */
    public void doAlertRateUs() {
        if (!XApp.getInstance().isShowRateUsTip()) {
            return;
        }
        ConfirmDialog.newInstance("ft_read_rate_us", this,
                        new ConfirmDialog.ConfirmDialogClickListener() {
                            @Override
                            public void onClicked(ConfirmDialog.ConfirmDialogClickedBtn clickedBtn) {
                                switch (clickedBtn) {
                                    case LEFT:
                                        ToastUtil.showToast(getResources().getString(R.string.ft_hint_user_refuse_rate_us));
                                        break;

                                    case RIGHT:
                                        Uri uri = Uri.parse(
                                                "market://details?id=" + XApp.getInstance().getAppPackName());
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        try {
                                            startActivity(intent);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            ToastUtil.showToast(getResources().getString(R.string.ft_hint_not_support_rate_us));
                                        }
                                        XApp.getInstance().setUserRateState(true);

                                        UserAppState appUserState = XApp.getInstance().getAppUserState();
                                        appUserState.rateState = true;
                                        appUserState.setValue("rateState", true);

                                        XApp.getInstance().updateUserAppState();
                                        break;
                                }
                            }
                        },
                        null,
                        getResources().getString(R.string.ft_hint_rate_us_cancel),
                        getResources().getString(R.string.ft_hint_rate_us_ok),
                        getResources().getString(R.string.ft_hint_rate_us_tip),
                        ConfirmDialog.HightLightingButtonType.RIGHT)
                .show(XWFrameActivity.this);
    }

    /**
     * Shows a bottom-anchored, full-width dialog that offers a VIP upgrade. The upgrade button
     * opens the subscription screen through the application object rather than the passed
     * activity.
     */
    public static void doShowUpgradeVIPDialog(final Activity activity) {
        final Dialog cDialog = new Dialog(activity, R.style.dialog_noboder);
        LayoutInflater inflater = (LayoutInflater) XApp.getInstance().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.xw_upgrade_vip_dilaog, null);
        cDialog.setContentView(contentView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.findViewById(R.id.txt_reward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cDialog.dismiss();
                XApp.getInstance().startActivity(XPayActivity.InstanceForSub(XApp.getInstance().getApplicationContext()));
            }
        });
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cDialog.dismiss();

            }
        });
        TextView txtTip = (TextView) contentView.findViewById(R.id.txt_tip);
        // String.format gets no arguments here, so the resource text must hold no format specifier
        // that needs one. The result is parsed as HTML.
        txtTip.setText(Html.fromHtml(
                String.format(
                        XApp.getInstance().getResources().getString(R.string.xw_title_upgrade_vip_tip)
                ))
        );
        Window window = cDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The width is the display's full width in pixels, read from the activity's window
        // manager.
        wl.width = activity
                .getWindowManager().getDefaultDisplay().getWidth();

        window.setAttributes(wl);
        if (!activity.isFinishing()) {
            cDialog.show();
        }
    }

    /**
     * Opens the exchange confirmation only when the account's diamonds reach vip1Price. For
     * example, 120 diamonds against a price of 100 opens it, and 80 shows a not-enough toast
     * formatted with the price.
     */
    public static void doExchangeVIP(final Activity activity) {
        AppUser user = AccountSyncService.getAppUser();

        int vipDiamond = user.getDiamonds();
        int diamondNeed = XApp.getInstance().getAppConfig().vip1Price;

        if (vipDiamond >= diamondNeed) {
            showExchangeVIPConfigDialog(activity);
        } else {
            ToastUtil.showToast(activity, Html.fromHtml(
                    String.format(
                            XApp.getInstance().getResources().getString(R.string.xw_diamond_not_enough),
                            diamondNeed)));
        }
    }

    public static void showExchangeVIPConfigDialog(final Activity activity) {
        final Dialog cDialog = new Dialog(activity, R.style.dialog_noboder);
        LayoutInflater inflater = (LayoutInflater) XApp.getInstance().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.mx_exchange_vip_confirm_dialog, null);
        cDialog.setContentView(contentView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.findViewById(R.id.txt_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cDialog.dismiss();

                // Takes vip1Price from the cached user's diamonds, sets removeADFlag, marks the
                // user cache state false and saves the user. It then reports a remove-ad purchase
                // through doPaySuccess with empty extras. With 150 diamonds and a price of 100,
                // the saved balance is 50.
                AppUser user = AccountSyncService.getAppUser();
                int diamondNeed = XApp.getInstance().getAppConfig().vip1Price;
                user.setDiamonds(user.getDiamonds() - diamondNeed);
                user.removeADFlag = true;
                AppSettings.getInstance().setUserCacheState(false);
                AppSettings.getInstance().saveCacheUser(user);

                SKUItemV2 skuItem = SKUItemV2.newRemoveAD();
                AccountSyncService.doPaySuccess(skuItem, new HashMap<String, String>());

                String hintVIPExchange = XApp.getInstance().getResources().getString(R.string.xw_hint_exchange_vip_success_tip);
                String infoToast = String.format(hintVIPExchange, diamondNeed);
                ToastUtil.showToast(activity, Html.fromHtml(infoToast));
            }
        });
        contentView.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cDialog.dismiss();

            }
        });

        // The tip shows the current balance and the price as read when the dialog is built.
        TextView txtTip = (TextView) contentView.findViewById(R.id.txt_tip);
        txtTip.setText(Html.fromHtml(
                String.format(
                        XApp.getInstance().getResources().getString(R.string.mx_exchange_vip_config),
                        AccountSyncService.getAppUser().getDiamonds(),
                        XApp.getInstance().getAppConfig().vip1Price
                ))
        );
        Window window = cDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        wl.width = activity
                .getWindowManager().getDefaultDisplay().getWidth();

        window.setAttributes(wl);
        if (!activity.isFinishing()) {
            cDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing isFrontUI suppresses the shelf-sync success toast while the screen is in the
        // background. The ads are paused through the static fields.
        isFrontUI = false;
        if (interAd != null) {
            interAd.onPause();
        }
        if (xRewardAd != null) {
            xRewardAd.onPause(this);
        }
    }

    /**
     * Returns null when the download service has no instance; otherwise it returns the service's
     * state for the book.
     */
    public RemoteDownloadState getDownloadState(String bookId) {
        LocalDownloadManagerService downloadManagerService =
                LocalDownloadManagerService.Instance();
        if (downloadManagerService != null) {
            return downloadManagerService.getDownloadState(bookId);
        }
        return null;
    }

    public void startDownloadBook(BaseBook book) {
        // A download is allowed only after the user has rated the app, as recorded either on the
        // account or in settings. Otherwise the rate-us reward dialog is shown instead. An allowed
        // download does nothing when the service has no instance.
        boolean isCanDownload =
                AccountSyncService.getAppUser().rateUsFlag || AppSettings.getInstance().getRateUs();

        if (isCanDownload) {
            LocalDownloadManagerService downloadService = LocalDownloadManagerService.Instance();
            if (downloadService != null) {
                downloadService.startDownloadBook(book);
            }
        } else {
            doShowRateUpWithRewardTipDialog(XWFrameActivity.this);
        }
    }

    public void deleteDownloadTask(String bookId) {
        LocalDownloadManagerService downloadService = LocalDownloadManagerService.Instance();
        if (downloadService != null) {
            downloadService.deleteDownloadTask(bookId);
        }
    }

    /**
     * These static helpers act on whichever interstitial the newest onCreate installed, and they
     * do nothing once it has been cleared.
     */
    public static void showInterAD() {
        if (interAd != null) {
            interAd.doShoawAd();
        }
    }

    public static void addInterAdCallback(InterAdCallBack callback) {
        if (interAd != null) {
            interAd.addInterAdCallBack(callback);
        }
    }

    public static void removeInterADCallback(InterAdCallBack callback) {
        if (interAd != null) {
            interAd.removeInterAdCallBack(callback);
        }
    }

    /**
     * Reuses the upgrade layout but replaces the reward button's label and the tip text with
     * rate-us wording. The rating action runs after the dialog is dismissed and is skipped if the
     * activity is null or finishing.
     */
    public static void doShowRateUpWithRewardTipDialog(final Activity activity) {
        final Dialog cDialog = new Dialog(activity, R.style.dialog_noboder);
        LayoutInflater inflater = (LayoutInflater) XApp.getInstance().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.xw_upgrade_vip_dilaog, null);
        cDialog.setContentView(contentView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.findViewById(R.id.txt_reward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cDialog.dismiss();

                if (activity == null || activity.isFinishing()) {
                    return;
                }

                Uri uri = Uri.parse(
                        "market://details?id=" + XApp.getInstance().getAppPackName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastUtil.showToast(activity.getApplication().getResources()
                            .getString(R.string.ft_hint_not_support_rate_us));
                }

                // The reward is granted once. Only when neither the account flag nor the settings
                // flag is set does it set the flag, add 100 diamonds (for example 20 becomes 120),
                // save the user and store the settings flag. Those flags are what
                // startDownloadBook checks. The grant follows the store intent whether or not the
                // store opened.
                AppUser appUser = AccountSyncService.getAppUser();
                if (!appUser.rateUsFlag && !AppSettings.getInstance().getRateUs()) {
                    appUser.rateUsFlag = true;
                    appUser.setDiamonds(appUser.getDiamonds() + 100);
                    AccountSyncService.doSaveUser();

                    AppSettings.getInstance().saveRateUs(true);
                }
            }
        });
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cDialog.dismiss();

            }
        });

        TextView reward = (TextView) contentView.findViewById(R.id.txt_reward);
        reward.setText(R.string.hint_rate_us);

        TextView txtTip = (TextView) contentView.findViewById(R.id.txt_tip);
        txtTip.setText(Html.fromHtml(
                String.format(
                        XApp.getInstance().getResources().getString(R.string.hint_reward_download_rateus)
                ))
        );
        Window window = cDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        wl.width = activity
                .getWindowManager().getDefaultDisplay().getWidth();

        window.setAttributes(wl);
        if (!activity.isFinishing()) {
            cDialog.show();
        }
    }
}
