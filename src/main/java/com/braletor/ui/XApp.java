/*
 * Sets up the app process and then serves as its shared singleton. onCreate starts the cloud
 * backend, crash reporting and event bus, and loads persisted values from AppSettings. It then
 * builds the fixed tag lists, seeds bundled books from assets into the database on first start,
 * and starts account and shelf syncing. Other code reaches this shared state through
 * getInstance(), and several getters lazily reload from AppSettings or defaults when a field is
 * null. Activities register themselves in an internal stack, which supports looking up the most
 * recent one and finishing them all.
 */
package com.braletor.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.api.bb.BBNovel;
import com.api.bb.CategoryTag;
import com.api.bb.UserAppState;
import com.api.bb.UserDataStateCacheObject;
import com.api.bb.XWorkFavBook;
import com.api.client.StaticsLogService;
import com.api.content.BookContentFetcherCollection;
import com.api.content.ParserModel;
import com.galnozo.PictureFrescoSupport;
import com.google.gson.Gson;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.AndroidUtils;
import com.brimeto.base.utils.FileHelper;
import com.braletor.ad.MXRConfig;
import com.braletor.ad.ReadAdHelper;
import com.braletor.app.util.AppSettings;
import com.braletor.content.AccountSyncService;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.base.model.setting.SettingInfoV1;
import com.braletor.db.XWorksDBHelper;
import com.braletor.read.R;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class XApp extends Application {
    /**
     * Passed to crash-report initialisation as its debug flag.
     */
    public static final boolean DEBUG = false;
    /**
     * Assigned at the start of onCreate, so getInstance() returns null before the Application is
     * created.
     */
    private static XApp sContext;
    /**
     * Weak, so the Display can be released; loadDisplay fetches it again once the reference is
     * cleared.
     */
    WeakReference<Display> displayRef = null;
    /**
     * One shared buffer, overwritten by every getScreenWidth/getScreenHeight call.
     */
    DisplayMetrics metrics = new DisplayMetrics();
    private XWorksDBHelper mDBHelper;
    private UserDataStateCacheObject mCacheStateObj = null; //缓存状态信息
    /**
     * Ordered by push time, so the last element is the most recently pushed activity.
     */
    private Stack<Activity> mActivityStack = new Stack<Activity>();
    private boolean isNightMode;
    /**
     * True once the user has rated; isShowRateUsTip returns its negation.
     */
    private boolean mRateState = false;
    private final List<String> searchNovelTagList = new ArrayList<>();
    private final List<String> homeTaleTagList = new ArrayList<>();
    private final ReadAdHelper readAdHelper = new ReadAdHelper();
    private String pkgName;
    /**
     * Maps a book id to the chapter names bundled with the app; filled by setBuiltBookInfos and
     * read by hasBuiltInChapter.
     */
    private final Map<String, List<String>> mBuiltBookInfos = new HashMap<>();
    private boolean isRegisted = false;
    private UserAppState mAppUserState;

    /**
     * Holds 3 only until onCreate replaces it with the persisted value.
     */
    private int mReadRateUsSkipChapterCount = 3;

    private final List<CategoryTag> taleChannelTagList = new ArrayList<>();

    /**
     * Derived from the package name by initBaseRoot; the hidden variant is the same name with a
     * leading dot.
     */
    private String mRootDirName;
    private String mHideRootDirName;
    private MXRConfig adConfig;
    private SettingInfoV1 mAppSetting;
    private ParserModel parserModel;
    private final List<BaseBook> simpleBaseBookList = new ArrayList<>();

    public static XApp getInstance() {
        return sContext;
    }

    /**
     * Synchronized so that concurrent first calls load the cache object from AppSettings only
     * once.
     */
    public synchronized UserDataStateCacheObject getCacheStateObj() {
        if (mCacheStateObj == null) {
            mCacheStateObj = AppSettings.getInstance().loadUserDataStateCacheObject();
        }
        return mCacheStateObj;
    }

    /**
     * Creates the helper on first use; onCreate depends on this during first-start migration and
     * book seeding.
     */
    public synchronized XWorksDBHelper getDBHelper() {
        if (mDBHelper == null) {
            mDBHelper = XWorksDBHelper.getHelper(this);
        }
        return mDBHelper;
    }

    public boolean isNightMode() {
        return isNightMode;
    }

    public ReadAdHelper getReadAdHelper() {
        return readAdHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate() because later steps, including the getInstance() call
        // below, go through the singleton.
        sContext = this;
        //BMOB 云初始化
        Bmob.initialize(this.getApplicationContext(), "YOUR_BMOB_APP_ID");
        Bmob.resetDomain("http://open-vip.bmob.cn/8/");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", DEBUG);
        // onCreate runs once per process, so processes other than the main one skip the statistics
        // logger.
        if (AndroidUtils.isMainProcess(this)) {
            StaticsLogService.getInstance().init(this);
        }
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        displayRef = new WeakReference<Display>(wm.getDefaultDisplay());
        metrics = new DisplayMetrics();

        // Cover sizes are read in pixels from dimension resources; until this point the getters
        // return 0.
        coverWidth = getResources().getDimensionPixelOffset(R.dimen.ft_store_item_cover_width);
        coverHeight = getResources().getDimensionPixelOffset(R.dimen.ft_store_item_cover_height);

        // initDefaultData fills the lists; loadSystemData then clears and rebuilds them, so
        // afterwards the channel list holds six categories and the home list six entries.
        initDefaultData();
        loadAppConfig();
        XApp.getInstance().loadSystemData();
        // Registers the content fetchers that getBuiltInChapterPath and getBuiltInfoDirPath look
        // up.
        BookContentFetcherCollection.Init();//注册内容获取
        initBaseRoot();
        readAdHelper.reset();
        pkgName = getPackageName();
        mRateState = AppSettings.getInstance().isUserHasRateUs();
        mAppUserState = AppSettings.getInstance().getLocalAppStats();
        this.mAppSetting = AppSettings.getInstance().getAppSettingInfo();
        mReadRateUsSkipChapterCount = AppSettings.getInstance().getRateUsSkipChapterCount();
        this.isNightMode = AppSettings.getInstance().isNightMode();
        readAdHelper.reset();
        mCacheStateObj = AppSettings.getInstance().loadUserDataStateCacheObject();
        PictureFrescoSupport.getService(this);
        HermesEventBus.getDefault().init(this);
        // A negative saved version code marks a first start. Saving 1 at the end of the block
        // keeps it from running again for the same app data.
        boolean isFirstStart = AppSettings.getInstance().getSaveVerCode() < 0;
        if (isFirstStart) {//首次启动：迁移旧表，内置书籍加入书架
            // The database update runs before the bundled books are inserted, so inserts go into
            // the updated tables.
            getDBHelper().update();
            InitBuiltInBook();
            AppSettings.getInstance().setSaveVersionCode(1);
        }
        // The in-memory recommend list is filled on every start, but database cache rows are
        // written only on first start.
        InitRecommendBook(isFirstStart);
        // Sync services start last, after the database, settings and user state above are in
        // place.
        AccountSyncService.Init(false);
        AccountSyncService.doSync();
        AccountSyncService.doSyncCachePayRecords();
        ShelfDataSyncService.Init();
        ShelfDataSyncService.Load(true);
    }


    /**
     * Always reloads the ad config and overwrites the cached value, unlike getAppConfig, which
     * loads only when the field is null.
     */
    public void loadAppConfig() {
        this.adConfig = AppSettings.getInstance().getADC();
    }

    /**
     * Picks the second package segment, or the third if the second is empty, then appends a
     * suffix. For example, "com.example.app" gives "exampleTTSReading" and ".exampleTTSReading". A
     * single-segment package falls back to the suffix plus the package-name hash, which can be
     * negative and so add a minus sign.
     */
    private void initBaseRoot() {
        String[] tags = this.getPackageName().split("\\.");
        if (tags.length >= 2) {
            mRootDirName = tags[1];
        }
        if (TextUtils.isEmpty(mRootDirName)) {
            if (tags.length >= 3) {
                mRootDirName = tags[2];
            }
        }

        if (TextUtils.isEmpty(mRootDirName)) {
            mRootDirName = "TTSReading" + getPackageName().hashCode();
        } else {
            mRootDirName = mRootDirName + "TTSReading";
        }
        mHideRootDirName = "." + mRootDirName;
    }

    /**
     * Builds the names on demand if they were never set, so callers get a value even before
     * onCreate reaches initBaseRoot.
     */
    public String getRootDirName() {
        if (TextUtils.isEmpty(mRootDirName)) {
            initBaseRoot();
        }
        return mRootDirName;
    }


    public String getHideRootDirName() {
        if (TextUtils.isEmpty(mHideRootDirName)) {
            initBaseRoot();
        }
        return mHideRootDirName;
    }


    /**
     * Duplicates are not checked, so pushing the same activity twice stores it twice.
     */
    public void pushActivity(Activity act) {
        this.mActivityStack.push(act);
    }

    /**
     * Stack.remove(Object) removes only the first matching entry.
     */
    public void popActivity(Activity act) {
        if (this.mActivityStack.contains(act)) {
            this.mActivityStack.remove(act);
        }
    }

    /**
     * Returns a copy, so callers can iterate while activities push or pop.
     */
    public List<Activity> getAllActivities() {
        List<Activity> result = new ArrayList<>();
        result.addAll(mActivityStack);
        return result;
    }

    /**
     * Returns the most recently pushed activity, or null when the stack is empty.
     */
    public Activity getLastAcitivty() {
        if (!this.mActivityStack.isEmpty()) {
            return this.mActivityStack.lastElement();
        }
        return null;
    }

    /**
     * Pops from the top, so activities are finished in reverse push order; the stack is empty
     * afterwards.
     */
    public void ExitApp() {
        while (!mActivityStack.isEmpty()) {
            mActivityStack.pop().finish();
        }
    }


    /**
     * Synchronized so the weak reference is checked and replaced as one step.
     */
    private synchronized Display loadDisplay() {
        Display display = null;
        if (displayRef != null) {
            display = displayRef.get();
        }
        if (display == null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
            displayRef = new WeakReference<Display>(display);
        }
        return display;
    }

    /**
     * 获取当前屏幕的宽度
     */
    public int getScreenWidth() {
        // Each call refreshes the shared metrics, so the result follows the current display state,
        // such as rotation.
        loadDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * 获取当前屏幕的高度
     */
    public int getScreenHeight() {
        loadDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, which runs before onCreate, so classes in secondary dex
        // files can load by the time onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Returns true only when the top activity of the first running task belongs to this package;
     * any exception is logged and gives false.
     */
    public boolean isActAtTop() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
            if (task != null && !task.isEmpty()) {
                ComponentName cn = task.get(0).topActivity;
                if (getPackageName().equals(cn.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes through to AppSettings, so the mode survives a restart.
     */
    public void setNightMode(boolean isNight) {
        this.isNightMode = isNight;
        AppSettings.getInstance().setNightMode(this.isNightMode);
    }

    public boolean isShowRateUsTip() {
        return !mRateState;
    }

    /**
     * Updates the in-memory flag and the persisted flag together.
     */
    public void setUserRateState(boolean hasRated) {
        this.mRateState = hasRated;
        AppSettings.getInstance().setUserRateState(hasRated);
    }

    /**
     * Falls back to a new empty state, which is not persisted here.
     */
    public synchronized UserAppState getAppUserState() {
        if (mAppUserState == null) {
            mAppUserState = new UserAppState();
        }
        return mAppUserState;
    }

    public synchronized void registerFeedBack() {
        if (mAppUserState == null) {
            mAppUserState = new UserAppState();
        }
        if (!TextUtils.isEmpty(mAppUserState.getObjectId()) && !isRegisted) {
            return;
        }
    }

    /**
     * Persists locally first. With no object id the record is new to the backend and is saved;
     * otherwise the existing record is updated. The save callback stores the returned id and
     * persists again, so the next call takes the update branch.
     */
    public synchronized void updateUserAppState() {
        if (mAppUserState == null) {
            mAppUserState = new UserAppState();
        }
        AppSettings.getInstance().setAppUserState(mAppUserState);
        if (TextUtils.isEmpty(mAppUserState.getObjectId())) {
            mAppUserState.save(new SaveListener<String>() {
                @Override
                public void done(String s, BmobException e) {
                    XApp.this.mAppUserState.setObjectId(s);
                    XApp.getInstance().setAppUserState(mAppUserState);
                    XApp.this.registerFeedBack();
                }
            });
        } else {
            mAppUserState.update(new UpdateListener() {
                @Override
                public void done(BmobException e) {
                }
            });
        }
    }

    /**
     * A null argument is ignored and the current state is kept.
     */
    public void setAppUserState(UserAppState status) {
        if (status == null) {
            return;
        }
        this.mAppUserState = status;
        AppSettings.getInstance().setAppUserState(mAppUserState);
    }

    /**
     * Merges the given map; an id already present gets its chapter list replaced.
     */
    public synchronized void setBuiltBookInfos(Map<String, List<String>> infos) {
        this.mBuiltBookInfos.putAll(infos);
    }

    /**
     * False for a null book or an empty chapter; otherwise the chapter must exactly match an entry
     * listed under the book's id.
     */
    public synchronized boolean hasBuiltInChapter(BaseBook book, String chapter) {
        if (book == null || TextUtils.isEmpty(chapter)) {
            return false;
        }
        List<String> list = mBuiltBookInfos.get(book.getId());
        if (list != null && list.contains(chapter)) {
            return true;
        }
        return false;
    }

    /**
     * Copies the bundled asset at the built-in path to the fetcher's local cache path for the same
     * chapter.
     */
    public void copyAssetChapterContentToLocalCaceh(BaseBook book, String chapter) {
        FileHelper.copyAssetsData(XApp.getInstance().getApplicationContext(), getBuiltInChapterPath(book, chapter), BookContentFetcherCollection.getChapterLocalCachePath(book, chapter));
    }

    /**
     * Returns "" when no fetcher handles the book. For example, with fetcher type "x", book id
     * "42" and chapter "7", the result is "meta_data/books/x__/data/42/7.xrb".
     */
    public String getBuiltInChapterPath(BaseBook book, String chapter) {
        if (BookContentFetcherCollection.getContentFetcher(book) == null) {
            return "";
        }
        String domainKey = BookContentFetcherCollection.getContentFetcher(book).getType() + "__";
        return "meta_data/books/" + domainKey + "/data/" + BookContentFetcherCollection.getContentFetcher(book).getBookId(book) + "/" + chapter + ".xrb";
    }

    /**
     * Uses the same directory scheme as getBuiltInChapterPath, ending in "index.dir" instead of a
     * chapter file.
     */
    public String getBuiltInfoDirPath(BaseBook book) {
        if (BookContentFetcherCollection.getContentFetcher(book) == null) {
            return "";
        }
        String domainKey = BookContentFetcherCollection.getContentFetcher(book).getType() + "__";
        return "meta_data/books/" + domainKey + "/data/" + BookContentFetcherCollection.getContentFetcher(book).getBookId(book) + "/index.dir";
    }

    public int getReadRateUsSkipChapterCount() {
        return mReadRateUsSkipChapterCount;
    }

    public void setReadRateUsSkipChapterCount(int mReadRateUsSkipChapterCount) {
        this.mReadRateUsSkipChapterCount = mReadRateUsSkipChapterCount;
    }

    /**
     * Loads the ad config on first use, so callers get a value even before onCreate has run
     * loadAppConfig.
     */
    public synchronized MXRConfig getAppConfig() {
        if (adConfig == null) {
            adConfig = AppSettings.getInstance().getADC();
        }
        return adConfig;
    }

    public List<String> getSearchNovelTagList() {
        return searchNovelTagList;
    }

    public String getAppPackName() {
        return pkgName;
    }

    /**
     * 得到程序的版本信息
     */
    public String getLocalVersionName() {
        // Returns "vunknown" when the package lookup throws.
        String versionName = "vunknown";
        try {
            // ---get the package info---
            PackageManager pm = getApplicationContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取版本号
     */
    public int getLocalVersionCode() {
        // Returns -1 when the package lookup throws.
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Calls loadSystemData, which resets the channel list, then appends the same six categories
     * again, so right after this call the list holds twelve. The search tags are never cleared, so
     * each call appends them again.
     */
    protected synchronized void initDefaultData() {
        loadSystemData();
        this.adConfig = AppSettings.getInstance().getADC();
        mAppSetting = AppSettings.getInstance().getAppSettingInfo();
        searchNovelTagList.add("吞天记");
        searchNovelTagList.add("修罗");
        searchNovelTagList.add("总裁");
        searchNovelTagList.add("妞");
        {
            CategoryTag tag = new CategoryTag("推荐");
            tag.tagList.add("言情");
            tag.tagList.add("微耽");
            tag.tagList.add("夫妻");
            tag.tagList.add("爱情");
            tag.tagList.add("漫画");
            tag.tagList.add("鸡汤");
            taleChannelTagList.add(tag);
        }
        {
            CategoryTag tag = new CategoryTag("情感鸡汤");
            tag.tagList.add("鸡汤");
            tag.tagList.add("两性");
            tag.tagList.add("情感");
            tag.tagList.add("故事");
            tag.tagList.add("婚姻");
            tag.tagList.add("美文");
            tag.tagList.add("言情");
            taleChannelTagList.add(tag);
        }
        {
            CategoryTag tag = new CategoryTag("灵异");
            tag.tagList.add("故事");
            tag.tagList.add("鬼");
            tag.tagList.add("道");
            tag.tagList.add("佛");
            tag.tagList.add("轮回");
            tag.tagList.add("黄泉");
            tag.tagList.add("文殊");
            tag.tagList.add("神");
            taleChannelTagList.add(tag);
        }
        {
            CategoryTag tag = new CategoryTag("耽美");
            tag.tagList.add("微耽");
            tag.tagList.add("腐女");
            tag.tagList.add("BL");
            tag.tagList.add("男男");
            tag.tagList.add("拉拉");
            tag.tagList.add("gay");
            tag.tagList.add("搞基");
            tag.tagList.add("基情");
            taleChannelTagList.add(tag);
        }
        {
            CategoryTag tag = new CategoryTag("诗词文化");
            tag.tagList.add("诗");
            tag.tagList.add("词");
            tag.tagList.add("曲");
            tag.tagList.add("赋");
            tag.tagList.add("赋");
            tag.tagList.add("赏析");
            tag.tagList.add("美文");
            taleChannelTagList.add(tag);
        }
        {
            CategoryTag tag = new CategoryTag("动漫");
            tag.tagList.add("二次元");
            tag.tagList.add("银魂");
            tag.tagList.add("海贼王");
            tag.tagList.add("路飞");
            tag.tagList.add("灵异");
            tag.tagList.add("漫画");
            tag.tagList.add("轻小说");
            taleChannelTagList.add(tag);
        }
    }

    /**
     * Clears both lists first, so repeated calls rebuild rather than accumulate. The lists are
     * final and their getters return the live lists, so existing holders see the rebuilt contents.
     */
    public void loadSystemData() {
        taleChannelTagList.clear();
        this.homeTaleTagList.clear();
        {
            CategoryTag tag = new CategoryTag("推荐");
            tag.tagList.add("言情");
            tag.tagList.add("微耽");
            tag.tagList.add("夫妻");
            tag.tagList.add("爱情");
            tag.tagList.add("漫画");
            tag.tagList.add("鸡汤");
            taleChannelTagList.add(tag);
        }
        {
            CategoryTag tag = new CategoryTag("情感鸡汤");
            tag.tagList.add("鸡汤");
            tag.tagList.add("两性");
            tag.tagList.add("情感");
            tag.tagList.add("故事");
            tag.tagList.add("婚姻");
            tag.tagList.add("美文");
            tag.tagList.add("言情");
            taleChannelTagList.add(tag);
        }
        {
            CategoryTag tag = new CategoryTag("灵异");
            tag.tagList.add("故事");
            tag.tagList.add("鬼");
            tag.tagList.add("道");
            tag.tagList.add("佛");
            tag.tagList.add("轮回");
            tag.tagList.add("黄泉");
            tag.tagList.add("文殊");
            tag.tagList.add("神");
            taleChannelTagList.add(tag);
        }
        {
            CategoryTag tag = new CategoryTag("耽美");
            tag.tagList.add("微耽");
            tag.tagList.add("腐女");
            tag.tagList.add("BL");
            tag.tagList.add("男男");
            tag.tagList.add("拉拉");
            tag.tagList.add("gay");
            tag.tagList.add("搞基");
            tag.tagList.add("基情");
            taleChannelTagList.add(tag);
        }
        {
            CategoryTag tag = new CategoryTag("诗词文化");
            tag.tagList.add("诗");
            tag.tagList.add("词");
            tag.tagList.add("曲");
            tag.tagList.add("赋");
            tag.tagList.add("赋");
            tag.tagList.add("赏析");
            tag.tagList.add("美文");
            taleChannelTagList.add(tag);
        }
        {
            CategoryTag tag = new CategoryTag("动漫");
            tag.tagList.add("二次元");
            tag.tagList.add("银魂");
            tag.tagList.add("海贼王");
            tag.tagList.add("路飞");
            tag.tagList.add("灵异");
            tag.tagList.add("漫画");
            tag.tagList.add("轻小说");
            taleChannelTagList.add(tag);
        }
        List<String> tag = this.homeTaleTagList ;
        this.homeTaleTagList.clear();
        this.homeTaleTagList.add("鬼故事");
        this.homeTaleTagList.add("灵异");
        this.homeTaleTagList.add("耽美");
        this.homeTaleTagList.add("动漫");
        this.homeTaleTagList.add("二次元");
        this.homeTaleTagList.add("言情");

    }

    public List<CategoryTag> getTaleChannelTagList() {
        return taleChannelTagList;
    }

    /**
     * Gson maps a JSON object with an "mData" array of novels onto this class by field name.
     */
    public static class PackData implements Serializable {
        List<BBNovel> mData = new ArrayList<>();
    }

    /**
     * 验证模式
     */
    public boolean isVertifyMode() {
        // True when the config flag is set, or when the stored store count is below the config
        // maximum. For example, with a maximum of 5 and a count of 3, it returns true.
        return getAppConfig().tFlag || AppSettings.getInstance().getBookStoreCnt() < getInstance().getAppConfig().maxStoreCnt;
    }

    /**
     * Each bundled novel is written as both a cache row and a favourite row. Missing assets or bad
     * JSON are logged and swallowed, and novels processed before a failure stay written.
     */
    public void InitBuiltInBook() {
        try {
            String jsonText = FileHelper.readStringFromBuffer(getAssets().open("books.dat"));
            if (jsonText != null) {
                Gson gson = new Gson();
                PackData pData = gson.fromJson(jsonText, PackData.class);
                if (pData != null && pData.mData != null && pData.mData.size() > 0) {
                    for (int i = 0; i < pData.mData.size(); i++) {
                        BBNovel temp = pData.mData.get(i);
                        XApp.getInstance().getDBHelper().syncCacheBook(temp);
                        XApp.getInstance().getDBHelper().syncFavBook(XWorkFavBook.createFromFullBook(temp));
                    }
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends to the recommend list without clearing it, so each call adds the books again;
     * onCreate calls it once.
     */
    public void InitRecommendBook(boolean isCache) {
        try {
            String jsonText = FileHelper.readStringFromBuffer(getAssets().open("recommend_book.dat"));
            if (jsonText != null) {
                Gson gson = new Gson();
                PackData pData = gson.fromJson(jsonText, PackData.class);
                if (pData != null && pData.mData != null && pData.mData.size() > 0) {
                    for (int i = 0; i < pData.mData.size(); i++) {
                        BBNovel temp = pData.mData.get(i);
                        if (isCache) {
                            XApp.getInstance().getDBHelper().syncCacheBook(temp);
                        }
                        XApp.getInstance().getRecommendBooksList().add(BaseBook.createBaseBook(temp));
                    }
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public List<BaseBook> getRecommendBooksList() {
        return simpleBaseBookList;
    }

    /**
     * Set in onCreate from resources; the setters return this so calls can be chained.
     */
    private int coverWidth = 0;
    private int coverHeight = 0;

    public int getCoverWidth() {
        return coverWidth;
    }

    public XApp setCoverWidth(int coverWidth) {
        this.coverWidth = coverWidth;
        return this;
    }

    public int getCoverHeight() {
        return coverHeight;
    }

    public XApp setCoverHeight(int coverHeight) {
        this.coverHeight = coverHeight;
        return this;
    }

    /**
     * Caches the default settings when none were loaded, so later calls return the same object.
     */
    public SettingInfoV1 getAppSetting() {
        if (mAppSetting == null) {
            mAppSetting = SettingInfoV1.getDefault();
        }
        return mAppSetting;
    }

    public void setSettingInfo(SettingInfoV1 settingInfo) {
        this.mAppSetting = settingInfo;
    }

    /**
     * Loads the parser model on first use; setParserModel replaces it in memory only.
     */
    public synchronized ParserModel getParserModel() {
        if (parserModel == null) {
            parserModel = AppSettings.getInstance().getParserModel();
        }
        return parserModel;
    }

    public synchronized void setParserModel(ParserModel model) {
        this.parserModel = model;
    }
}
