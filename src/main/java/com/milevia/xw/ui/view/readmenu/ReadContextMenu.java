/*
 * A custom FrameLayout for the reading screen's overlay menu: a top bar and a bottom bar of five
 * action items that slide in and out. show fills the bars from a book, shows the view and animates
 * both bars in; hide animates them out and, after the same 200 ms delay, sets the view GONE and
 * runs an optional follow-up Runnable through a main-thread Handler. Most item clicks hide the
 * menu first and then open a bottom PopupWindow, kept in mShowingWidget so only one is up at a
 * time. The download item instead toggles a download through the host activity, held by a weak
 * reference that init must set first.
 */
package com.milevia.xw.ui.view.readmenu;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.download.RemoteDownloadState;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWNovelReadActivity;
import com.braletor.widget.XMViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReadContextMenu extends FrameLayout implements View.OnClickListener {
    /**
     * Length in milliseconds of every bar slide, and also the delay before the view is set GONE,
     * so the view disappears only once the slide-out ends.
     */
    private static final int ANIMATION_DURATION = 200;


    /**
     * Item action ids, stored in MenuItemView.actionId and matched in show and ItemClickListener;
     * their order equals the order items are added to the bottom row.
     */
    private static final int ACTION_CATA = 0;
    private static final int ACTION_DOWNLOAD = 1;
    private static final int ACTION_STYLE = 2;
    private static final int ACTION_BRIGHTNESS = 3;
    private static final int ACTION_SETTING = 4;

    /**
     * Natural heights measured once in initView; they are the translationY offsets that push each
     * bar fully off screen.
     */
    private int mTopHeight;
    private int mBottomHeight;

    private LinearLayout mItemLayout;

    private View mBottomLayout;

    private TextView mTitleView;
    private View mTopMainView;

    private List<MenuItemView> mMainItems;

    private ReadAutoReadWidget mAutoReadWidget;
    private ReadTTSWidget mTTSWidget;
    private ReadContextThemeLayout mStyleWidget;
    private ReadFontWidget mFontWidget;
    private ReadSettingWidget mSettingWidget;
    private ReadBrightnessWidget mBrightessWidget;
    private ReadProgressWidget mProgressWidget;
    private ReadTranslationWidget mLanConverterFloatWidget;

    /**
     * Weak so the menu does not keep the reading activity reachable; each use checks for null and
     * isFinishing before calling into it.
     */
    private WeakReference<XWNovelReadActivity> mWRActivity;

    private LayoutInflater mInflater;

    /**
     * The bottom popup currently shown, or null; showBottomPopuMenu sets it and
     * dismissShowingWidget clears it.
     */
    private PopupWindow mShowingWidget;

    /**
     * Posts the delayed HideMenuRunnable; show, hide and onDestroy clear its queue so a stale hide
     * cannot fire later.
     */
    private Handler mMainHandler;

    public ReadContextMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ReadContextMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReadContextMenu(Context context) {
        super(context);
        initView();
    }

    /**
     * Must be called before any popup or activity action, since the popup Runnables build their
     * widgets from mWRActivity.get() without a null check on the reference.
     */
    public void init(XWNovelReadActivity activity) {
        mWRActivity = new WeakReference<>(activity);
        mProgressWidget.init(mWRActivity.get());
        mLanConverterFloatWidget.init(mWRActivity.get());
    }

    /**
     * Inflates the menu, wires the click targets and parks both bars off screen with zero-length
     * animations, so the first show starts from the hidden position.
     */
    private void initView() {
        mMainHandler = new Handler(Looper.getMainLooper());
        // This listener on the root is replaced by the one set at the end of initView, because a
        // view holds only one click listener.
        setOnClickListener(this);
        mInflater = LayoutInflater.from(getContext());
        mInflater.inflate(R.layout.ft_read_context_menu_layout, this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.txt_add_bookmark).setOnClickListener(this);
        findViewById(R.id.txt_book_info).setOnClickListener(this);
        mTitleView = (TextView) findViewById(R.id.txt_title);

        mBottomLayout = findViewById(R.id.menu_main_bottom_layout);
        mItemLayout = (LinearLayout) findViewById(R.id.menu_main_item_layout);
        mTopMainView = findViewById(R.id.ft_read_top_main);
        // Clicks on the top bar reach onClick, where no case matches, so taps on the bar do
        // nothing and do not fall through to the root listener that would hide the menu.
        mTopMainView.setOnClickListener(this);

        // Measuring with spec 0 (UNSPECIFIED) yields the bar's natural height before layout; a bar
        // 56 px tall gives mTopHeight 56, so the hidden position is translationY -56.
        mTopMainView.measure(0, 0);
        mTopHeight = mTopMainView.getMeasuredHeight();
        hideTopBar(0);
        mProgressWidget = (ReadProgressWidget) findViewById(R.id.menu_main_jump_layout);
        mLanConverterFloatWidget = (ReadTranslationWidget) findViewById(R.id.ft_menu_main_lanmode_trans_float_layout);
        // Runs before the bottom bar is measured so the item row is already inside it and counts
        // toward mBottomHeight.
        initMainMenus();

        mBottomLayout.measure(0, 0);
        mBottomHeight = mBottomLayout.getMeasuredHeight();
        hideBottom(0);
        // Tapping anywhere outside the bars hides the menu and asks the activity to bring back its
        // banner.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hide(null);
                showBanner();

            }
        });
    }

    /**
     * Slides the top bar from -mTopHeight down to 0; a duration of 0 jumps straight to the end
     * value.
     */
    private void showTopBar(long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(mTopMainView,
                "translationY", -mTopHeight, 0);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * The reverse of showTopBar; each call creates a new animator starting from 0, whatever the
     * bar's current offset.
     */
    private void hideTopBar(long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(mTopMainView,
                "translationY", 0, -mTopHeight);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * The bottom bar moves the opposite way: from +mBottomHeight up to 0, below the screen edge
     * instead of above it.
     */
    private void showBottom(long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(mBottomLayout,
                "translationY", mBottomHeight, 0);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    private void hideBottom(long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(mBottomLayout,
                "translationY", 0, mBottomHeight);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Builds the five bottom items in order: catalog, download, display style, brightness,
     * settings. Each gets its own inflated cell and an ItemClickListener bound to its model.
     */
    private void initMainMenus() {
        mMainItems = new ArrayList<MenuItemView>();
        // 初始化底部菜单子项
        mMainItems.add(new MenuItemView(ACTION_CATA, XApp.getInstance().getResources().getString(R.string.txt_directory), R.drawable.ft_read_menu_i_dir_selector));
        mMainItems.add(new DownloadMenuItemView());
        mMainItems.add(new MenuItemView(ACTION_STYLE, XApp.getInstance().getResources().getString(R.string.hint_read_menu_display), R.drawable.ft_read_menu_i_style_selector));
        mMainItems.add(new MenuItemView(ACTION_BRIGHTNESS, XApp.getInstance().getResources().getString(R.string.txt_menu_light), R.drawable.ft_read_menu_i_brightness_selector));
        mMainItems.add(new MenuItemView(ACTION_SETTING, XApp.getInstance().getResources().getString(R.string.setting), R.drawable.ft_read_menu_i_settings_selector));
        for (MenuItemView ietmView : mMainItems) {
            RelativeLayout parent = null;
            // 下载单独处理
            if (ietmView.actionId == ACTION_DOWNLOAD) {
                parent = (RelativeLayout) mInflater.inflate(
                        R.layout.tt_read_menu_download_gv_item, null);
                ietmView.iconView = (ImageView) parent
                        .findViewById(R.id.item_image);
                ietmView.iconView.setImageResource(ietmView.imgResId);
                ietmView.pointView = (ImageView) parent
                        .findViewById(R.id.iv_point);
                // Every item's badge starts hidden; only the catalog badge is switched on later,
                // in show.
                ietmView.pointView.setVisibility(GONE);
                ietmView.titleView = (TextView) parent
                        .findViewById(R.id.item_text);
                ietmView.titleView.setText(ietmView.title);
                ((DownloadMenuItemView) ietmView).txtProgress = (TextView) parent.findViewById(R.id.txt_progress);

            } else {
                parent = (RelativeLayout) mInflater.inflate(
                        R.layout.ft_read_menu_gv_item, null);
                ietmView.iconView = (ImageView) parent
                        .findViewById(R.id.item_image);
                ietmView.iconView.setImageResource(ietmView.imgResId);
                ietmView.pointView = (ImageView) parent
                        .findViewById(R.id.iv_point);
                ietmView.pointView.setVisibility(GONE);
                ietmView.titleView = (TextView) parent
                        .findViewById(R.id.item_text);
                ietmView.titleView.setText(ietmView.title);
            }
            // Width 0 with weight 1 splits the row evenly: five items on a 1080 px row take 216 px
            // each.
            mItemLayout.addView(parent, mItemLayout.getChildCount(),
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            parent.setOnClickListener(new ItemClickListener(ietmView));
        }
        mItemLayout.measure(0, 0);
    }

    /**
     * Clearing the handler first cancels a pending HideMenuRunnable from an earlier hide, which
     * would otherwise set the view GONE right after it reappears.
     */
    public void show(BBNovel workFavBook, boolean isShowNewChapter, boolean showAdd) {
        mMainHandler.removeCallbacksAndMessages(null);
        // INVISIBLE rather than GONE keeps the bookmark button's space, so the rest of the top bar
        // does not shift.
        findViewById(R.id.txt_add_bookmark).setVisibility(showAdd ? VISIBLE : View.INVISIBLE);

        // With a null book the items and title keep whatever an earlier call set, and the menu is
        // still shown and animated.
        if (workFavBook != null) {
            // 更新下载状态
            for (MenuItemView menuItemView : mMainItems) {
                if (ACTION_CATA == menuItemView.actionId) {
                    // The catalog badge follows isShowNewChapter each time the menu opens.
                    menuItemView.pointView.setVisibility(isShowNewChapter ? VISIBLE : GONE);
                } else if (ACTION_DOWNLOAD == menuItemView.actionId) {
                    // Only the download item overrides init; this refreshes its state for the
                    // current book.
                    menuItemView.init(workFavBook);
                }
            }
            mTitleView.setText(workFavBook.getName());
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTitleView.getLayoutParams();
            // Caps the title at half the screen width, e.g. 540 px on a 1080 px screen.
            lp.width = XApp.getInstance().getScreenWidth() / 2;
            mTitleView.setLayoutParams(lp);
        }
        setVisibility(View.VISIBLE);
        doChangedStyle();
        mProgressWidget.setMenuShowing(true);
        showDefaultLayout();
        showBottom(ANIMATION_DURATION);
        showTopBar(ANIMATION_DURATION);
    }

    /**
     * Asks the host activity to show its banner, skipping this when the activity is gone or
     * finishing.
     */
    private void showBanner() {
        XWNovelReadActivity activity = null;
        if (mWRActivity != null)
            activity = mWRActivity.get();
        if (activity != null && !activity.isFinishing()) {
            activity.showBannerAdView();
        }
    }

    private void showDefaultLayout() {
        mProgressWidget.setVisibility(VISIBLE);
        mLanConverterFloatWidget.setVisibility(View.VISIBLE);
    }

    /**
     * True while the menu view is visible or while the style, font or auto-read popup is showing;
     * the other popups are not checked here.
     */
    public boolean isShowing() {
        return getVisibility() == VISIBLE
                || (mStyleWidget != null && mStyleWidget.isShowing())
                || (null != mFontWidget && mFontWidget.isShowing())
                || (null != mAutoReadWidget && mAutoReadWidget.isShowing());
    }

    /**
     * Clears the handler first so a delayed HideMenuRunnable cannot run against widgets nulled
     * below.
     */
    public void onDestroy() {
        mMainHandler.removeCallbacksAndMessages(null);
        if (mLanConverterFloatWidget != null) {
            mLanConverterFloatWidget.onDestroy();
        }
        mLanConverterFloatWidget = null;
        if (mProgressWidget != null) {
            mProgressWidget.destroy();
        }
        mProgressWidget = null;
        mFontWidget = null;
        mStyleWidget = null;
        mShowingWidget = null;
        mInflater = null;

    }

    /**
     * If a popup is open this call only dismisses it, keeping the bars and the visibility
     * unchanged; a second call then hides the bars. Otherwise both bars slide out and, 200 ms
     * later, HideMenuRunnable sets the view GONE and runs runnable.
     */
    public void hide(Runnable runnable) {
        if (dismissShowingWidget()) {
            return;
        }
        mProgressWidget.hideUndo();
        hideBottom(ANIMATION_DURATION);
        hideTopBar(ANIMATION_DURATION);
        // Only the most recent hide's follow-up survives; an earlier pending one is dropped.
        mMainHandler.removeCallbacksAndMessages(null);
        mMainHandler.postDelayed(new HideMenuRunnable(runnable),
                ANIMATION_DURATION);
    }

    /**
     * Returns true only when a popup was actually dismissed, which tells hide to stop there.
     */
    private boolean dismissShowingWidget() {
        boolean ret = false;
        if (mShowingWidget != null && mShowingWidget.isShowing()) {
            mShowingWidget.dismiss();
            mShowingWidget = null;
            ret = true;
        }
        return ret;
    }

    /**
     * Toggles pw: if it is the popup already showing it is dismissed, otherwise any other open
     * popup is closed and pw is shown at the bottom of the activity window. getContext() must be
     * an Activity for the cast.
     */
    private void showBottomPopuMenu(PopupWindow pw) {
        if (pw.isShowing()) {
            dismissShowingWidget();
        } else {
            dismissShowingWidget();
            pw.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            mShowingWidget = pw;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // finishRunnable runs after the slide-out, so the activity is closed only once the
                // bars have left the screen.
                hide(finishRunnable);
                break;
            case R.id.txt_add_bookmark:
                XWNovelReadActivity activity = null;
                if (mWRActivity != null)
                    activity = mWRActivity.get();
                if (activity != null && !activity.isFinishing()) {
                    activity.addBookMark();
                }
                hide(null);
                break;
            case R.id.txt_book_info:
                XWNovelReadActivity readActivity = null;
                if (mWRActivity != null)
                    readActivity = mWRActivity.get();
                if (readActivity != null && !readActivity.isFinishing()) {
                    readActivity.menuAddBookHistory();
                    // Starts the detail screen from the application context, using book data read
                    // from the activity.
                    XApp.getInstance().startActivity(XWNovelDetailActivity.Instance(XApp.getInstance(), BBNovel.createFromReadInfo(readActivity.getBookInfo())));
                }
                hide(null);
                break;

            default:
                break;
        }
    }

    /**
     * 隐藏当前菜单栏
     */
    class HideMenuRunnable implements Runnable {
        /**
         * Follow-up run once after the view is hidden, then dropped.
         */
        private Runnable mRunnable;

        public HideMenuRunnable(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            // Tells the progress widget the menu is closed, undoing setMenuShowing(true) from
            // show.
            mProgressWidget.setMenuShowing(false);
            setVisibility(GONE);
            if (mRunnable != null) {
                mRunnable.run();

                mRunnable = null;
            }
        }
    }

    /**
     * Opens the auto-read popup at once, without waiting for a hide animation.
     */
    public void doShowAutoRead() {
        showAutoReadMenu.run();
    }

    /**
     * Each popup Runnable builds its widget on first use and reuses it afterwards. When run as a
     * hide follow-up, the menu is already GONE, so the hide(null) call animates the bars again and
     * posts another delayed GONE before the popup opens.
     */
    private final Runnable showTTSMenu = new Runnable() {

        @Override
        public void run() {
            if (mTTSWidget == null) {
                mTTSWidget = new ReadTTSWidget(mWRActivity.get());
                // Dismissing any of these popups brings the activity's banner back.
                mTTSWidget.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        showBanner();
                    }
                });
            }
            hide(null);
            showBottomPopuMenu(mTTSWidget);
        }
    };

    public void doShowTTSMenu() {
        showTTSMenu.run();
    }

    private final Runnable showSettingMenu = new Runnable() {

        @Override
        public void run() {
            if (mSettingWidget == null) {
                mSettingWidget = new ReadSettingWidget(mWRActivity.get());
                mSettingWidget.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        showBanner();
                    }
                });
            }
            hide(null);
            showBottomPopuMenu(mSettingWidget);
        }
    };

    private Runnable showStyleMenu = new Runnable() {

        @Override
        public void run() {
            if (mStyleWidget == null) {
                mStyleWidget = new ReadContextThemeLayout(mWRActivity.get());
                mStyleWidget.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        showBanner();

                    }
                });
            }
            hide(null);
            showBottomPopuMenu(mStyleWidget);
        }
    };

    private Runnable showFontMenu = new Runnable() {

        @Override
        public void run() {
            if (mFontWidget == null) {
                mFontWidget = new ReadFontWidget(mWRActivity.get());
                mFontWidget.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        showBanner();
                    }
                });
            }
            hide(null);
            showBottomPopuMenu(mFontWidget);
        }
    };

    private Runnable showAutoReadMenu = new Runnable() {

        @Override
        public void run() {
            if (mAutoReadWidget == null) {
                mAutoReadWidget = new ReadAutoReadWidget(mWRActivity.get());
                mAutoReadWidget.setOnDismissListener(new OnDismissListener() {

                    // Besides the banner, dismissing auto-read resumes scrolling if the activity
                    // is still in auto-read mode.
                    @Override
                    public void onDismiss() {
                        showBanner();
                        XWNovelReadActivity activity = null;
                        if (mWRActivity != null)
                            activity = mWRActivity.get();
                        if (activity != null && !activity.isFinishing()) {
                            if (activity.isAutoReadMode()) {
                                activity.resumeAutoRead();
                            }

                        }
                    }
                });
            }
            hide(null);
            showBottomPopuMenu(mAutoReadWidget);
        }
    };
    private Runnable showBrightnessMenu = new Runnable() {

        @Override
        public void run() {
            if (mBrightessWidget == null) {
                mBrightessWidget = new ReadBrightnessWidget(mWRActivity.get());
                mBrightessWidget.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        showBanner();
                    }
                });
            }
            hide(null);
            showBottomPopuMenu(mBrightessWidget);
        }
    };
    /**
     * Opens the activity's catalog after the menu has hidden; the later hide(null) also dismisses
     * any popup left open.
     */
    private Runnable toCataLogRunnable = new Runnable() {

        @Override
        public void run() {
            XWNovelReadActivity activity = null;
            if (mWRActivity != null)
                activity = mWRActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.showCategory();
            }
            hide(null);
        }
    };
    /**
     * Closes the activity through doClose; it is passed to hide so it runs after the bars have
     * slid out.
     */
    private Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
            XWNovelReadActivity activity = null;
            if (mWRActivity != null)
                activity = mWRActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.doClose();
            }
        }
    };

    /**
     * Refreshes every item; only the download item does any work here.
     */
    public void UpdateUI() {
        for (MenuItemView ietmView : mMainItems) {
            ietmView.updateUI();
        }
    }

    public void doChangedStyle() {
    }

    /**
     * Resets every download item to its idle look: no progress text, no spinning icon, original
     * icon and title.
     */
    public void updateBookDownloadFinishedUI() {
        for (MenuItemView mMainItem : mMainItems) {
            if (mMainItem instanceof DownloadMenuItemView) {
                ((DownloadMenuItemView) mMainItem).updateDownloadFinished();
            }
        }
    }

    /**
     * The displayed percentage is read from the activity's download state, not from the two
     * arguments; the loop stops at the first download item.
     */
    public void updateBookDownloadStateUI(int currentProgress, int maxProgress) {
        for (MenuItemView mMainItem : mMainItems) {
            if (mMainItem instanceof DownloadMenuItemView) {
                ((DownloadMenuItemView) mMainItem).updateBookDownloadStateUI(currentProgress, maxProgress);
                break;
            }
        }
    }

    /**
     * 菜单项模型，属性封装
     */
    public  class MenuItemView {

        /**
         * One of the ACTION_ constants; it selects the behaviour in ItemClickListener.
         */
        public int actionId;
        public TextView titleView;
        /**
         * Filled by initMainMenus from the inflated cell; null until then.
         */
        public ImageView iconView, pointView;
        public String title;
        public int imgResId;
        public boolean checked;

        public MenuItemView(int actionId, String title, int imgResId) {
            this.actionId = actionId;
            this.title = title;
            this.imgResId = imgResId;
        }

        /**
         * Default hooks that do nothing; DownloadMenuItemView overrides both.
         */
        public void init(BBNovel workFavBook) {
        }

        public void updateUI() {
        }
    }

    /**
     * 下载菜单项
     */
    public  class DownloadMenuItemView extends MenuItemView {
        /**
         * Decides whether a click stops or starts a download; set from the activity's download
         * state in init and flipped by stopDownload and startDownload.
         */
        private boolean isDownloading = false;
        private TextView txtProgress;
        private BBNovel workFavBook;

        public DownloadMenuItemView() {
            super(ACTION_DOWNLOAD, XApp.getInstance().getResources().getString(R.string.download), R.drawable.ft_read_menu_i_download_selector);
        }

        /**
         * Without a book there is no task id, so the click does nothing. Afterwards updateUI asks
         * the activity for the state again, so the icon goes idle only once the activity no longer
         * reports a state for this book.
         */
        public void stopDownload() {
            if (workFavBook == null) {
                return;
            }
            XWNovelReadActivity activity = null;
            if (mWRActivity != null)
                activity = mWRActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.deleteDownloadTask(workFavBook.getId());
            }
            this.isDownloading = false;
            updateUI();
        }

        /**
         * The flag and the display change only when the activity is alive to start the download.
         */
        public void startDownload() {
            XWNovelReadActivity activity = null;
            if (mWRActivity != null)
                activity = mWRActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.downloadBook();
                this.isDownloading = true;
                updateUI();

            }
        }

        public void updateDownloadFinished() {
            this.txtProgress.setVisibility(View.GONE);
            iconView.clearAnimation();
            iconView.setImageResource(imgResId);
            titleView.setText(title);

        }

        /**
         * A state from the activity means a download is in progress: show the progress text and a
         * rotating downloading icon, and swap the title to a fixed label. With no state the item
         * returns to idle.
         */
        public void updateBookDownloadStateUI(int currentProgress, int maxProgress) {
            RemoteDownloadState downloadState = null;
            XWNovelReadActivity activity = null;
            if (mWRActivity != null)
                activity = mWRActivity.get();
            if (activity != null && !activity.isFinishing() && workFavBook != null) {
                downloadState = activity.getDownloadState(workFavBook.getId());
            }
            if (downloadState != null) {
                txtProgress.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.ic_read_menu_item_downloading);

                Animation loadAnimation = AnimationUtils.loadAnimation(
                        XApp.getInstance().getApplicationContext(),
                        R.anim.anim_full_rotation_infinitely);

                iconView.startAnimation(loadAnimation);
                XMViewUtil.setText(titleView, "暂停");
                // Guards the division below: a missing max becomes 100 with progress 0, so the
                // text reads 0.0%. This writes into the state object the activity returned.
                if (downloadState.max <= 0) {
                    downloadState.max = 100;
                    downloadState.process = 0;
                }
                // process * 100 / max to one decimal, e.g. 37 of 200 gives 18.5%.
                XMViewUtil.setText(txtProgress,
                        String.format("%.1f%%",
                                downloadState.process * 100f
                                        / downloadState.getMax()));
            } else {
                txtProgress.setVisibility(View.GONE);
                iconView.clearAnimation();
                iconView.setImageResource(imgResId);
                titleView.setText(title);
            }
        }
        /**
         * Same display rules as updateBookDownloadStateUI, also used by stopDownload,
         * startDownload and init.
         */
        @Override
        public void updateUI() {
            RemoteDownloadState downloadState = null;
            XWNovelReadActivity activity = null;
            if (mWRActivity != null)
                activity = mWRActivity.get();
            if (activity != null && !activity.isFinishing() && workFavBook != null) {
                downloadState = activity.getDownloadState(workFavBook.getId());
            }
            if (downloadState != null) {
                txtProgress.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.ic_read_menu_item_downloading);

                Animation loadAnimation = AnimationUtils.loadAnimation(
                        XApp.getInstance().getApplicationContext(),
                        R.anim.anim_full_rotation_infinitely);

                iconView.startAnimation(loadAnimation);
                XMViewUtil.setText(titleView, "暂停");
                // Here a missing max becomes 1000 and process is kept, so a process of 250 would
                // show 25.0%.
                if (downloadState.max <= 0) {
                    downloadState.max = 1000;
                }
                XMViewUtil.setText(txtProgress,
                        String.format("%.1f%%",
                                downloadState.process * 100f
                                        / downloadState.getMax()));

            } else {
                txtProgress.setVisibility(View.GONE);
                iconView.clearAnimation();
                iconView.setImageResource(imgResId);
                titleView.setText(title);
            }
        }

        @Override
        public void init(BBNovel workFavBook) {
            this.workFavBook = workFavBook;
            if (workFavBook == null) {
                return;
            }

            RemoteDownloadState downloadState = null;
            XWNovelReadActivity activity = null;
            if (mWRActivity != null)
                activity = mWRActivity.get();
            if (activity != null && !activity.isFinishing()) {
                downloadState = activity.getDownloadState(workFavBook.getId());
            }

            this.isDownloading = (downloadState != null);
            updateUI();

        }
    }


    /**
     * One listener per item cell. Download toggles in place with the menu still open; catalog,
     * style, brightness and settings hide the menu and run their follow-up after the slide-out.
     */
    class ItemClickListener implements OnClickListener {
        private MenuItemView mItem;

        public ItemClickListener(MenuItemView item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {

            switch (mItem.actionId) {
                case ACTION_CATA:
                    hide(toCataLogRunnable);
                    break;
                case ACTION_DOWNLOAD:
                    // 下载任务开始与暂停
                    DownloadMenuItemView downloadMenuItemView = (DownloadMenuItemView) mItem;
                    if (downloadMenuItemView.isDownloading) {
                        // 暂停下载
                        downloadMenuItemView.stopDownload();
                    } else {
                        // 开始下载
                        downloadMenuItemView.startDownload();
                    }

                    break;
                case ACTION_STYLE:
                    hide(showStyleMenu);
                    break;
                case ACTION_BRIGHTNESS:
                    hide(showBrightnessMenu);
                    break;
                case ACTION_SETTING:
                    hide(showSettingMenu);
                    break;
                default:
                    break;
            }
        }

    }
}
