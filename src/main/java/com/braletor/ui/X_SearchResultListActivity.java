/*
 * Runs a paged keyword search against Bmob and shows the hits in a pull-to-refresh list. onCreate
 * reads the intent extras (the searchTale flag, the params field name and searchKey) and the
 * configured search table names, then fetchData sets the loading state and searchData queries five
 * rows at a time from mDataOffset. Tale searches query BBTale objects, while book searches query
 * one table at a time and move through tabNameList when a table runs dry or fails, ending with the
 * recommended books. Results land in the shared mListItems through showTales or showBooks, which
 * update the offset, the visible layouts and whether bottom load-more stays on.
 */
package com.braletor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.google.gson.Gson;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.rank.BaseBook;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.app.util.AppSettings;
import com.braletor.app.util.ToastUtil;
import com.braletor.bean.BBTale;
import com.braletor.bean.INodeableRead;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.read.widget.NetworkErrorLayout;
import com.braletor.widget.XMViewUtil;
import com.braletor.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.json.JSONArray;
import org.mx.ad.XFBanner;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

/**
 * 搜索的结果
 */
public class X_SearchResultListActivity extends BaseAppCompatActivity {
    /**
     * State codes passed to setState; NORMAL changes nothing, and the others switch which of the
     * list, loading and network-error layouts is visible.
     */
    private final static int LOADING = 0x01;
    private final static int LOADING_COMPLETED = 0x02;
    private final static int LOADING_FAILED = 0x03;
    private final static int NORMAL = 0x04;

    /**
     * Decides whether incoming results replace mListItems (REFRESH) or are appended (LOAD_MORE);
     * pull-down and the error view's retry set REFRESH.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    /**
     * Skip value for the next query. For tales it becomes the list size after each page; for books
     * it grows by each page's size and is reset to 0 whenever the search moves to another table.
     */
    private int mDataOffset = 0;
    /**
     * Holds BaseBook and BBTale objects mixed together; the adapter and the item click handler
     * choose behaviour by instanceof, and an adapter position is an index into this list.
     */
    private LinkedList<Object> mListItems;
    private CommonTaleAdapter mAdapter;
    RefreshRecyclerView recyclerView;
    private EmptyViewLayout mEmptyViewLayout;
    private LoadingLayout mLoadingLayout;
    private View vAdRoot;
    private XFBanner mAdView;
    private NetworkErrorLayout mNetworkErrLayout;
    private boolean scrollTopFlag = false;
    private boolean isSearchTale;
    private String searchKey;
    private String params;
    /**
     * Table names not yet queried. It is refilled from the app config and its first entry is
     * popped into tabName on create, pull-down and retry, so the config must list at least one
     * table or remove(0) throws IndexOutOfBoundsException.
     */
    private List<String> tabNameList = new ArrayList<>();
    /**
     * Table the book search is currently reading; it changes as searchData advances through
     * tabNameList.
     */
    private String tabName;
    private boolean bShowBannerAD;

    /**
     * Book search: tabType is the field matched with a contains condition. The flags allow a start
     * from a non-activity context and clear activities above an existing instance.
     */
    public static Intent InstanceForNovel(Context context, String tabType, String searchKey) {
        Intent intent = new Intent(context, X_SearchResultListActivity.class);
        intent.putExtra("params", tabType);
        intent.putExtra("searchKey", searchKey);
        intent.putExtra("searchTale", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Tale search on the author field; the tabType argument is not read, because params is fixed
     * to "author".
     */
    public static Intent InstanceForTaleByAuthor(Context context, String tabType, String searchKey) {
        Intent intent = new Intent(context, X_SearchResultListActivity.class);
        intent.putExtra("params", "author");
        intent.putExtra("searchKey", searchKey);
        intent.putExtra("searchTale", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * "all_params" makes searchData OR together contains-matches on author, title and tagList.
     */
    public static Intent InstanceForTaleByCommonKey(Context context, String searchKey) {
        Intent intent = new Intent(context, X_SearchResultListActivity.class);
        intent.putExtra("params", "all_params");
        intent.putExtra("searchKey", searchKey);
        intent.putExtra("searchTale", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * params is used directly as the field name for addWhereContains.
     */
    public static Intent InstanceForTale(Context context, String params, String searchKey) {
        Intent intent = new Intent(context, X_SearchResultListActivity.class);
        intent.putExtra("params", params);
        intent.putExtra("searchKey", searchKey);
        intent.putExtra("searchTale", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public void setDataOffset(int mDataOffset) {
        this.mDataOffset = mDataOffset;
    }

    /**
     * Resolves the string through the application singleton's resources rather than the
     * activity's.
     */
    public String getResString(int resId) {
        return XApp.getInstance().getResources().getString(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_search_result_list_act);
        // Fills the table queue and takes its first name; pull-down and retry repeat the same
        // reset.
        tabNameList.addAll(XApp.getInstance().getAppConfig().getSearchTables());
        tabName = tabNameList.remove(0);
        mDataOffset = 0;
        isSearchTale = getIntent().getBooleanExtra("searchTale", false);
        searchKey = getIntent().getStringExtra("searchKey");
        params = getIntent().getStringExtra("params");
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is converted to traditional or simplified characters according to the app's
        // language setting.
        toolbar.setTitle(AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t("搜索-" + searchKey) : ContentUtils.t2s("搜索-" + searchKey));
        setSupportActionBar(toolbar);

        // Add a nav icon to the toolbar

        try {
            // getSupportActionBar() can return null; the exception is caught and logged so that
            // onCreate continues.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnRight).setVisibility(View.GONE);
        mListItems = new LinkedList<Object>();
        // initView has to run before the following lines, since it assigns recyclerView and the
        // layouts that the visibility changes and fetchData use.
        initView();
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        fetchData(isSearchTale);

        // initAdmobAD reads vAdRoot, so vAdRoot has to be looked up first.
        vAdRoot = findViewById(R.id.ad_container);
        initAdmobAD();
    }

    private void initView() {
        recyclerView = (RefreshRecyclerView) findViewById(R.id.recyle_view);
        mAdapter = new CommonTaleAdapter();
        recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDefault());
        // BOTH turns on pull-down refresh and bottom load-more; showTales, showBooks and setState
        // narrow this to TOP when no further page is expected.
        RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getApplicationContext())).setMode(RecyclerMode.BOTH)//双向刷新
                .setOnBothRefreshListener(
                        new OnBothRefreshListener() {
                            @Override
                            public void onPullDown() {
                                // Pull-down restarts from the first configured table at offset 0,
                                // and the results replace the list.
                                mRefreshType = RefreshType.REFRESH;
                                tabNameList.clear();
                                tabNameList.addAll(XApp.getInstance().getAppConfig().getSearchTables());
                                tabName = tabNameList.remove(0);
                                setDataOffset(0);
                                fetchData(isSearchTale);
                            }

                            @Override
                            public void onLoadMore() {
                                // Load-more keeps the current table and offset, so the next page
                                // of that same source is appended.
                                mRefreshType = RefreshType.LOAD_MORE;
                                fetchData(isSearchTale);
                            }
                        }).setOnItemClickListener(
                new RefreshRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                        // Books open the detail screen and tales open the reader; items of any
                        // other type are ignored.
                        Object obj = mListItems.get(position);
                        if (obj instanceof BaseBook) {
                            BaseBook novel = (BaseBook) obj;
                            startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), novel));
                        } else if (obj instanceof INodeableRead) {
                            INodeableRead item = (INodeableRead) obj;
                            startActivity(XWWorksReadActivity.Instance(getApplicationContext(), item));
                        }
                    }
                }).into(recyclerView, getApplicationContext());

        mEmptyViewLayout = (EmptyViewLayout) findViewById(R.id.empty_view);
        mLoadingLayout = (LoadingLayout) findViewById(R.id.pb_loading);
        mNetworkErrLayout = (NetworkErrorLayout) findViewById(R.id.networkTips);
        // Retry from the network-error view performs the same full reset as pull-down.
        mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshType = RefreshType.REFRESH;
                tabNameList.clear();
                tabNameList.addAll(XApp.getInstance().getAppConfig().getSearchTables());
                tabName = tabNameList.remove(0);
                setDataOffset(0);
                fetchData(isSearchTale);
            }
        });
    }

    /**
     * Shows the loading state first, then starts the asynchronous query; its result is handled
     * later on the UI thread.
     */
    public void fetchData(boolean isForTale) {
        setState(LOADING);
        searchData(isForTale);
    }

    public void setState(int status) {

        switch (status) {
            case NORMAL:
                break;
            case LOADING:
                //1、如果是第一页，则显示加载更多的界面
                if (mListItems.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                }
                //隐藏网络错误的工具
                mNetworkErrLayout.setVisibility(View.GONE);
                break;
            case LOADING_COMPLETED:
                //1、隐藏加载更多
                if (mListItems.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                } else {
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                break;
            case LOADING_FAILED:
                //1、提示网络异常
                //2、如果之前没有数据，就显示网络错误界面，否则隐藏它
                if (mListItems.size() == 0) {
                    mLoadingLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    recyclerView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility(View.VISIBLE);
                } else {
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setMode(RecyclerMode.TOP);
                }
                break;
        }
    }

    protected void searchData(boolean isForTale) {
        if (isForTale) {
            BmobQuery<BBTale> query = new BmobQuery<BBTale>();
            // The key is converted to simplified characters before matching and stored back, so
            // later pages use the converted key.
            searchKey = ContentUtils.t2s(searchKey);

            if (this.params.equals("all_params")) {
                // The three OR sub-queries are built only on the first tale search and kept in
                // queryList; later pages reuse them.
                if (queryList.isEmpty()) {
                    BmobQuery<BBTale> eq1 = new BmobQuery<BBTale>();
                    eq1.addWhereContains("author", searchKey);
                    queryList.add(eq1);

                    BmobQuery<BBTale> eq2 = new BmobQuery<BBTale>();
                    eq2.addWhereContains("title", searchKey);
                    queryList.add(eq2);

                    BmobQuery<BBTale> eq3 = new BmobQuery<BBTale>();
                    eq3.addWhereContains("tagList", searchKey);
                    queryList.add(eq3);
                }
                query.or(queryList);
            } else {
                query.addWhereContains(this.params, searchKey);
            }
            // Tries the network first and uses Bmob's local cache if that fails.
            query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
            // Pages hold five rows; the skip value comes from mDataOffset, which showTales updates
            // to the list size.
            query.setSkip(getDataOffset());
            query.setLimit(5);
            query.findObjects(new FindListener<BBTale>() {

                @Override
                public void done(final List<BBTale> list, BmobException e) {

                    // UI changes are posted to the main thread, and the isFinishing check stops a
                    // late callback from touching a closing activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            dismissLoading();

                            if (e == null && list != null) {
                                // Only a full page of five keeps load-more on; for example, 3 hits
                                // are shown and the list drops to TOP mode.
                                showTales(list, (list.size() < 5 ? false : true));
                            } else {
                                if (e != null) {
                                    e.printStackTrace();
                                }
                                String taskError = getResString(R.string.txt_server_error);
                                // A server error or a null list shows the localized server-error
                                // text through showError.
                                showError(taskError);
                            }
                        }

                    });
                }
            });
        } else {
            // The book search queries the table named by tabName with findObjectsByTable, so rows
            // come back as raw JSON.
            BmobQuery query = new BmobQuery(this.tabName);
            searchKey = ContentUtils.t2s(searchKey);

            // The single contains-condition on params is attached to the table query as a
            // one-element OR list.
            List<BmobQuery> eqs = new ArrayList<BmobQuery>();
            BmobQuery query1 = new BmobQuery();
            query1.addWhereContains(this.params, searchKey);
            eqs.add(query1);
            if (eqs.size() > 0) {
                query.or(eqs);
            } else {
                query = eqs.get(0);
            }
            query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
            query.setSkip(getDataOffset());
            query.setLimit(5);
            query.findObjectsByTable(new QueryListener<JSONArray>() {

                @Override
                public void done(final JSONArray array, BmobException e) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }

                            try {
                                dismissLoading();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (e == null && array != null) {
                                if (array != null) {
                                    if (array.length() <= 0) {
                                        // This table returned nothing at the current skip, so the
                                        // search moves on to the next configured table, starting
                                        // from offset 0. Once every table is used up, the
                                        // recommended books are shown once instead, with load-more
                                        // off.
                                        if (tabNameList.isEmpty()) {//没有数据了
                                            showBooks(XApp.getInstance().getRecommendBooksList(), false);
                                        } else {
                                            tabName = tabNameList.remove(0);
                                            setDataOffset(0);
                                            searchData(false);
                                        }
                                        return;
                                    }
                                    // Each JSON row is parsed with Gson into a BBNovel and wrapped
                                    // as a BaseBook.
                                    List<BaseBook> list = new ArrayList<BaseBook>();
                                    Gson gson = new Gson();
                                    for (int i = 0; i < array.length(); i++) {
                                        org.json.JSONObject json = array.optJSONObject(i);
                                        BBNovel item = gson.fromJson(json.toString(), BBNovel.class);
                                        list.add(BaseBook.createBaseBook(item));
                                    }
                                    // A full page stays on this table with load-more on. A short
                                    // page is shown with load-more off, and the next table is
                                    // queried at once from offset 0, so results from several
                                    // tables accumulate. For example, if table A returns 3 rows,
                                    // showBooks appends them, tabName becomes the next table, the
                                    // offset is reset to 0 and a new query starts.
                                    if (list.size() >= 5) {
                                        showBooks(list, (list.size() < 5 ? false : true));
                                    } else {
                                        showBooks(list, false);
                                        if (!tabNameList.isEmpty()) {
                                            tabName = tabNameList.remove(0);
                                            setDataOffset(0);
                                            searchData(false);
                                        }
                                    }
                                }
                                // Returning here means the table-advance code below runs only on
                                // the error path.
                                return;
                            } else {
                                if (e != null) {
                                    Map<String, String> userMap = new HashMap<String, String>();
                                    userMap.put("tableName", tabName);
                                    userMap.put("code", "" + e.getErrorCode());
                                }
                            }
                            // An error is treated like an empty table: the search moves to the
                            // next table, or shows the recommended books when none are left.
                            if (!tabNameList.isEmpty()) {
                                tabName = tabNameList.remove(0);
                                setDataOffset(0);
                                searchData(false);
                            } else {
                                showBooks(XApp.getInstance().getRecommendBooksList(), false);
                            }
                        }

                    });
                }
            });
        }
    }

    /**
     * Shuffles in place by swapping each index with a random index over the whole list, using a
     * time seed. For an empty list the loop never runs, so nextInt(0) is never called.
     */
    private static void randList(List<BaseBook> list) {
        Random sort = new Random(System.currentTimeMillis());
        int cnt = list.size();
        for (int k = 0; k < list.size(); k++) {
            int random = sort.nextInt(cnt);
            if (random == k) {
                continue;
            } else {
                BaseBook temp = list.get(k);
                list.set(k, list.get(random));
                list.set(random, temp);
            }
        }
    }

    protected void showTales(List<BBTale> list, boolean enableBottomRefresh) {
        if (list == null || list.isEmpty()) {
            // An empty page still makes the offset match the list size, so a later load-more skips
            // what is already shown.
            setDataOffset(mListItems.size());
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.hint_no_more_data));
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
            return;
        }
        // A refresh clears the list first, so the new first page replaces old results instead of
        // being appended to them.
        if (mRefreshType == RefreshType.REFRESH) {
            mListItems.clear();
        }
        mListItems.addAll(list);
        // The tale offset is the total count; for example, after two full pages it is 10.
        setDataOffset(mListItems.size());
        mAdapter.notifyDataSetChanged();
        setState(LOADING_COMPLETED);
        recyclerView.onRefreshCompleted();
        mEmptyViewLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        if (enableBottomRefresh) {
            recyclerView.setMode(RecyclerMode.BOTH);
        } else {
            recyclerView.setMode(RecyclerMode.TOP);
        }
    }

    protected void showBooks(List<BaseBook> list, boolean enableBottomRefresh) {
        // With no rows, the offset is left unchanged, a "no more data" toast appears, and the
        // empty view is shown only if the list holds nothing.
        if (list == null || list.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.hint_no_more_data));
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
            return;
        }
        // A refresh clears the list, resets the offset and switches back to LOAD_MORE, so
        // follow-up queries for later tables append instead of clearing again.
        if (mRefreshType == RefreshType.REFRESH) {
            mListItems.clear();
            setDataOffset(0);
            mRefreshType = RefreshType.LOAD_MORE;
        }
        // Each page is shuffled before it is appended, so the order within a page does not follow
        // the server order.
        randList(list);
        mListItems.addAll(list);
        // The offset counts rows taken from the current table; for example, offset 5 plus a page
        // of 5 gives 10. searchData resets it to 0 when it switches tables.
        setDataOffset(getDataOffset() + list.size());
        mAdapter.notifyDataSetChanged();
        setState(LOADING_COMPLETED);
        recyclerView.onRefreshCompleted();
        mEmptyViewLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        if (enableBottomRefresh) {
            recyclerView.setMode(RecyclerMode.BOTH);
        } else {
            recyclerView.setMode(RecyclerMode.TOP);
        }
    }

    protected void showError(String msg) {
        // The offset is realigned to the rows actually shown, so a retry asks for the page that
        // failed.
        setDataOffset(mListItems.size());
        // With nothing shown, the full-screen network error replaces the list; otherwise the list
        // stays, and setState(LOADING_FAILED) stops load-more.
        if (mListItems.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.onRefreshCompleted();
            mAdapter.notifyDataSetChanged();
            setState(LOADING_FAILED);
        } else {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.onRefreshCompleted();
            if (mRefreshType == RefreshType.LOAD_MORE) {
                setState(LOADING_FAILED);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyDataSetChanged();
                setState(LOADING_FAILED);
                recyclerView.onRefreshCompleted();
            }
        }
    }

    public enum RefreshType {
        REFRESH,
        LOAD_MORE
    }

    protected int getDataOffset() {
        return mDataOffset;
    }

    /**
     * Adapter over mListItems; every row uses the book item layout, with view type 1 for books and
     * 2 for tales.
     */
    private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;

        CommonTaleAdapter() {
            inflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so explicit layout params are set to fill the width while
            // wrapping the height.
            View view = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            // Every view type shares one layout; only the holder class differs.
            return viewType == 2 ? new TaleViewHolder(view) : new NoveViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // BBTale rows get view type 2 and everything else gets 1, which onCreateViewHolder
            // maps to the matching holder.
            Object object = mListItems.get(position);
            return object instanceof BBTale ? 2 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The casts rely on getItemViewType having placed BBTale items in TaleViewHolder and
            // all other items in NoveViewHolder.
            if (holder instanceof NoveViewHolder) {
                ((NoveViewHolder) holder).setData((BaseBook) mListItems.get(position));
            } else if (holder instanceof TaleViewHolder) {
                ((TaleViewHolder) holder).setData((BBTale) mListItems.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    /**
     * Shows one tale and opens the reader when tapped; mData is replaced on each bind, so a
     * recycled holder opens the tale it currently shows.
     */
    private class TaleViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtDate;
        private FrescoImageView ivCover;
        private BBTale mData;

        public TaleViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(XWWorksReadActivity.Instance(getApplicationContext(), mData));
                }
            });
            txtName = itemView.findViewById(R.id.txt_name);
            txtAuthor = itemView.findViewById(R.id.txt_author);
            txtDate = itemView.findViewById(R.id.txt_date);
            ivCover = itemView.findViewById(R.id.iv_cover);
        }

        public void setData(BBTale data) {
            mData = data;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.getAuthor());
            XMViewUtil.setText(txtDate, mData.publishDate);
            String url = mData.coverUrl;
            XMViewUtil.setCoverData(ivCover, url, R.color.ft_pic_placeholde_color);
        }
    }

    /**
     * Shows one book row; it sets no click listener of its own, and book taps go through the item
     * listener registered in initView.
     */
    private class NoveViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtCategory;
        private TextView txtBrief;
        private FrescoImageView ivCover;
        private BaseBook mData;

        public NoveViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtAuthor = itemView.findViewById(R.id.txt_author);
            txtBrief = itemView.findViewById(R.id.txt_brief);
            txtCategory = itemView.findViewById(R.id.txt_category);
            ivCover = itemView.findViewById(R.id.iv_cover);
        }

        public void setData(BaseBook data) {
            mData = data;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.author);
            mData.getSrcType();
            String tag = mData.category;
            // A book without a category shows a fixed fallback label.
            if (TextUtils.isEmpty(tag)) {
                tag = "都市言情";
            }
            XMViewUtil.setText(txtCategory, tag);
            XMViewUtil.setText(txtBrief, mData.brief);
            String url = mData.cover;
            XMViewUtil.setCoverData(ivCover, url);
        }
    }

    /**
     * The config flag decides whether the ad container is shown. mAdView stays null when the
     * banner is off, which the lifecycle methods below check.
     */
    private void initAdmobAD() {
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowSearchBannerAd();
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            vAdRoot.setVisibility(View.VISIBLE);
            mAdView = (XFBanner) findViewById(R.id.adView);
        }
        // Builds a map holding the banner flag 200 ms later on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> userMap = new HashMap<String, String>();
                userMap.put("evt_read_ad_banner_flag", "" + bShowBannerAD);
            }
        }, 200);
    }

    @Override
    public void onResume() {
        // Forwards the lifecycle call to the banner only when it was created.
        if (mAdView != null) {
            mAdView.onResume();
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

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * OR sub-queries for "all_params" tale searches; they are filled once by the first searchData
     * call and reused for every later page.
     */
    List<BmobQuery<BBTale>> queryList = new ArrayList<>();
}
