/*
 * Shows a pull-to-refresh, pageable list of novels, each row opening a detail screen. Rows come
 * from one of two sources: a preloaded list handed over through AppParamUtils, or a Bmob table
 * query built from tabName, optional equal-to and contains filter maps, and an order string,
 * fetched ten rows at a time. The static Instance overloads put launch values into Intent extras
 * and park the filter maps or book list in AppParamUtils; onCreate and onNewIntent read them back
 * and call fetchData. fetchData leads to queryBooks, then to showBooks or showError, which fill
 * mListItems, advance mDataOffset and switch views through setState.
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
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.google.gson.Gson;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.app.util.AppSettings;
import com.braletor.app.util.ToastUtil;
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

public class X_BookListActivity extends BaseAppCompatActivity {

    /**
     * Backing list for the adapter, the click handler and setState; after each load its size
     * becomes the next query's skip offset.
     */
    private LinkedList<BBNovel> mListItems;

    private CommonTaleAdapter mAdapter;

    RefreshRecyclerView recyclerView;

    Toolbar toolbar;

    private EmptyViewLayout mEmptyViewLayout;

    private NetworkErrorLayout mNetworkErrLayout;

    private LoadingLayout mLoadingLayout;

    /**
     * View-state codes for setState; each handled case decides which of the recycler, loading and
     * network-error layouts is visible.
     */
    private static final int LOADING = 0x1;

    private static final int LOADING_COMPLETED = 0x2;

    private static final int LOADING_FAILED = 0x3;

    private static final int NORMAL = 0x4;

    private String title;

    /**
     * Only when this is true and descTitle is non-empty does a row show "descTitle:updateDate"
     * instead of its category.
     */
    private boolean isUpdateMode;

    /**
     * Bmob table name to query; queryBooks substitutes "D1DBook" when it is empty.
     */
    private String tabName;

    private String order;

    private String descTitle = null;

    /**
     * Decides whether showBooks clears mListItems before adding a page; the LOAD_MORE default
     * makes the first load append to the empty list.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;

    /**
     * Count of rows already shown, used as the Bmob skip; after two full pages it is 20, so the
     * next query starts at row 21.
     */
    private int mDataOffset = 0;

    private XFBanner mAdView;

    private View vAdRoot;

    private boolean bShowBannerAD;

    /**
     * Each entry becomes an equal-to condition in queryBooks; onCreate replaces this map with
     * whatever AppParamUtils returns, which may be null.
     */
    private Map<String, Object> eqParams = new HashMap<>();

    /**
     * Each entry becomes a contains condition in queryBooks.
     */
    private Map<String, String> containsParams = new HashMap<>();

    /**
     * Preloaded books; when non-empty, fetchData shows them and no query is made.
     */
    private List<BBNovel> bookList = new ArrayList<BBNovel>();
    
    public enum RefreshType {
        REFRESH, LOAD_MORE
    }

    /**
     * Filters by an exact categoryId by storing a one-entry equal-to map in AppParamUtils;
     * FLAG_ACTIVITY_NEW_TASK lets callers start it from a non-Activity Context.
     */
    public static Intent Instance(Context mContext, String tabName, int categoryId, String title) {
        Intent i = new Intent(mContext, X_BookListActivity.class);
        i.putExtra("title", title);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("categoryId", categoryId);
        AppParamUtils.put("X_BookListActivity:eq", params);
        i.putExtra("tabName", tabName);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Stores no filter maps itself, so the query is shaped only by tabName and, when non-empty,
     * order.
     */
    public static Intent Instance(Context mContext, String tabName, String title, String order) {
        Intent i = new Intent(mContext, X_BookListActivity.class);
        i.putExtra("title", title);
        i.putExtra("tabName", tabName);
        if (!TextUtils.isEmpty(order)) {
            i.putExtra("order", order);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }
    
    /**
     * Copies the given list into a new ArrayList under the bookData key, so the screen shows these
     * books without a query.
     */
    public static Intent Instance(Context mContext, String title, List<BBNovel> bookList) {
        Intent i = new Intent(mContext, X_BookListActivity.class);
        i.putExtra("title", title);
        AppParamUtils.put("X_BookListActivity:bookData", new ArrayList<BBNovel>(bookList));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Combines a categoryId equal-to filter with optional order and a descTitle label for rows.
     */
    public static Intent Instance(Context mContext, String tabName, String title, int categoryId, String order, String bookUpdateDesc) {
        Intent i = new Intent(mContext, X_BookListActivity.class);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("categoryId", categoryId);
        AppParamUtils.put("X_BookListActivity:eq", params);
        i.putExtra("title", title);
        i.putExtra("tabName", tabName);
        if (!TextUtils.isEmpty(order)) {
            i.putExtra("order", order);
        }
        if (!TextUtils.isEmpty(bookUpdateDesc)) {
            i.putExtra("descTitle", bookUpdateDesc);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Adds a category equal-to filter only when the category string is non-empty.
     */
    public static Intent Instance(Context mContext, String tabName, String title, String category, String order,
            String bookUpdateDesc) {
        Intent i = new Intent(mContext, X_BookListActivity.class);
        if (!TextUtils.isEmpty(category)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("category", category);
            AppParamUtils.put("X_BookListActivity:eq", params);
        }
        i.putExtra("title", title);
        i.putExtra("tabName", tabName);
        if (!TextUtils.isEmpty(order)) {
            i.putExtra("order", order);
        }
        if (!TextUtils.isEmpty(bookUpdateDesc)) {
            i.putExtra("descTitle", bookUpdateDesc);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * General form: each filter map is stored only when non-null and non-empty; optional strings
     * become extras only when non-empty.
     */
    public static Intent Instance(Context mContext, String tabName, String title, Map<String, Object> paramsEQ, Map<String, Object> paramsContains, String order, String bookUpdateDesc) {
        Intent i = new Intent(mContext, X_BookListActivity.class);
        i.putExtra("title", title);
        i.putExtra("tabName", tabName);
        if (!TextUtils.isEmpty(bookUpdateDesc)) {
            i.putExtra("descTitle", bookUpdateDesc);
        }
        if (paramsEQ != null && !paramsEQ.isEmpty()) {
            AppParamUtils.put("X_BookListActivity:eq", paramsEQ);
        }
        if (paramsContains != null && !paramsContains.isEmpty()) {
            AppParamUtils.put("X_BookListActivity:contains", paramsContains);
        }
        if (!TextUtils.isEmpty(order)) {
            i.putExtra("order", order);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Like the order-only overload, but also passes isUpdateMode, which makes rows show descTitle
     * with the update date.
     */
    public static Intent Instance(Context mContext, String tabName, String title, String order, String bookUpdateDesc,
            boolean isUpdateMode) {
        Intent i = new Intent(mContext, X_BookListActivity.class);
        i.putExtra("title", title);
        i.putExtra("tabName", tabName);
        i.putExtra("isUpdateMode", isUpdateMode);
        if (!TextUtils.isEmpty(bookUpdateDesc)) {
            i.putExtra("descTitle", bookUpdateDesc);
        }
        if (!TextUtils.isEmpty(order)) {
            i.putExtra("order", order);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public void setDataOffset(int offset) {
        mDataOffset = offset;
    }
    
    /**
     * Reads strings through the application instance's resources.
     */
    public String getResString(int resId) {
        return XApp.getInstance().getResources().getString(resId);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_author_tale_list_act);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title goes through ContentUtils.t2s here; later it goes through s2t only when
        // isTransLanMode is on.
        title = ContentUtils.t2s(getIntent().getStringExtra("title"));

        StatusBarCompat.compat(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(X_SearchActivity.Instance(getApplicationContext()));
            }
        });

        isUpdateMode = getIntent().getBooleanExtra("isUpdateMode", false);

        tabName = getIntent().getStringExtra("tabName");

        order = getIntent().getStringExtra("order");

        descTitle = getIntent().getStringExtra("descTitle");
        
        // Reads back the values the Instance methods parked under these keys; any exception is
        // swallowed and loading continues with what was read.
        try {
            eqParams = (Map<String, Object>) AppParamUtils.pull("X_BookListActivity:eq");
            containsParams = (Map<String, String>) AppParamUtils.pull("X_BookListActivity:contains");
            // bookList is nulled before its pull, so a list from an earlier launch is not reused
            // if nothing is stored now.
            bookList = null;
            bookList = (List<BBNovel>)AppParamUtils.pull("X_BookListActivity:bookData");
        } catch (Exception e) {
            
        }

        title = AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(title) : title;

        toolbar.setTitle(title);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created before initView because the adapter and setState read it.
        mListItems = new LinkedList<BBNovel>();
        initView();
        // The spinner stays up and the list stays hidden until the first result arrives.
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        // Runs after initView, because fetchData and the callbacks it leads to touch the views
        // bound there.
        fetchData();
        
        vAdRoot = findViewById(R.id.ad_container);
        initAdmobAD();
    }

    private void initView() {

        recyclerView = (RefreshRecyclerView)findViewById(R.id.recyle_view);
        mAdapter = new CommonTaleAdapter();

        recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDefault());
        // BOTH mode enables pull-down and load-more; pull-down sets REFRESH and resets the offset
        // to 0, while load-more keeps the offset so the next page follows the rows shown.
        RecyclerViewManager.with(mAdapter,
                new LinearLayoutManager(getApplicationContext())).setMode(RecyclerMode.BOTH).setOnBothRefreshListener(
                new OnBothRefreshListener() {
                    @Override
                    public void onPullDown() {
                        mRefreshType = RefreshType.REFRESH;
                        setDataOffset(0);
                        fetchData();
                    }

                    @Override
                    public void onLoadMore() {
                        mRefreshType = RefreshType.LOAD_MORE;
                        fetchData();
                    }
                }).setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                // The adapter position indexes mListItems directly, since the adapter adds no
                // header rows.
                Object obj = mListItems.get(position);
                if (obj instanceof BBNovel) {
                    startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), (BBNovel) obj));

                }
            }
        }).into(recyclerView, getApplicationContext());

        mEmptyViewLayout = (EmptyViewLayout) findViewById(R.id.empty_view);
        mLoadingLayout = (LoadingLayout) findViewById(R.id.pb_loading);
        mNetworkErrLayout = (NetworkErrorLayout) findViewById(R.id.networkTips);
        // Retry keeps mDataOffset; showError shows this layout only when the list is empty and
        // sets the offset to that size, so the retry starts from 0.
        mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                mRefreshType = RefreshType.REFRESH;
                fetchData();
            }
        });
    }

    
    /**
     * With a preloaded list, the list is shown with hasMore false, leaving only pull-down, which
     * as REFRESH clears and re-adds the same books; otherwise a query is made.
     */
    public void fetchData() {
        if (bookList != null && !bookList.isEmpty()) {
            setState(LOADING);
            showBooks(bookList, false);
            return;
        }
        setState(LOADING);
        queryBooks();
    }

    /**
     * For LOADING, the spinner appears only when the list is empty, so a refresh over shown rows
     * keeps them visible; LOADING_COMPLETED shows the recycler in both branches; LOADING_FAILED
     * switches to TOP mode, turning off load-more.
     */
    public void setState(int state) {
        switch (state) {
            case LOADING:
                if (mListItems.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                }
                mNetworkErrLayout.setVisibility(View.GONE);
                break;
            case LOADING_COMPLETED:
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

            default:
                break;
        }
    }

    protected void queryBooks() {

        // An empty or null tabName falls back to this table name and is stored, so later pages
        // query the same table.
        if (TextUtils.isEmpty(tabName)) {
            tabName = "D1DBook";
        }

        // Queries by table name; findObjectsByTable returns raw JSON rows, which are parsed into
        // BBNovel below.
        BmobQuery<BBNovel> query = new BmobQuery<>(tabName);

        // All equal-to and contains conditions are added to the same query, one per map entry.
        if (eqParams != null && !eqParams.isEmpty()) {
            for (String key : eqParams.keySet()) {
                query.addWhereEqualTo(key, eqParams.get(key));
            }
        }
        
        if (containsParams != null && !containsParams.isEmpty()) {
            for (String key : containsParams.keySet()) {
                query.addWhereContains(key,  containsParams.get(key));
            }
        }

        if (!TextUtils.isEmpty(order)) {
            query.order(order);
        }

        // Answers come from the network, or from the local Bmob cache when the network fails.
        query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);

        // Pages of ten: an offset of 20 fetches rows 21 to 30 in the current order.
        query.setSkip(getDataOffset());
        query.setLimit(10);
        query.findObjectsByTable(new QueryListener<JSONArray>() {

            @Override
            public void done(JSONArray jsonObjects, BmobException e) {
                // Drops the result if the screen is closing, so no views of a finishing activity
                // are touched.
                if (isFinishing()) {
                    return;
                }

                dismissLoading();
                // An error or a null array both go to showError with the generic server-error
                // text.
                if ((e != null) || (jsonObjects == null)) {

                    String errMsg = getResString(R.string.txt_server_error);
                    showError(errMsg);
                    return;
                }

                if (jsonObjects != null) {
                    // Each JSON object is parsed with Gson; an exception stops the loop, keeping
                    // the rows parsed before it.
                    List<BBNovel> bookList = new ArrayList<>();
                    try {
                        for (int i = 0; i < jsonObjects.length(); i++) {
                            bookList.add(new Gson().fromJson(jsonObjects.getJSONObject(i).toString(), BBNovel.class));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A full page of 10 means more may exist and keeps load-more on; for example,
                    // 7 rows are taken as the end, and showBooks then switches to TOP mode.
                    showBooks(bookList, bookList.size() >= 10);
                }
            }
        });
    }

    // Shuffles the list in place.
    private static void randList(List<BBNovel> list){
        // Seeded from the current time; each index is swapped with a random index in [0, size), so
        // only the order within the given list changes.
        Random random = new Random(System.currentTimeMillis());
        int size = list.size();
        for(int i = 0; i < list.size(); i ++){
            int dest = random.nextInt(size);
            if(dest != i){
                BBNovel target = list.get(i);
                list.set(i, list.get(dest));
                list.set(dest, target);
            }
        }
    }

    /**
     * A non-empty page replaces the list on REFRESH or appends on LOAD_MORE, is shuffled, and sets
     * the offset to the new total; an empty page shows a no-more-data toast, shows the empty view
     * if nothing is listed, and turns off load-more.
     */
    protected void showBooks(List<BBNovel> bookList, boolean hasMore) {

        if (bookList != null && !bookList.isEmpty()) {

            if (mRefreshType == RefreshType.REFRESH) {
                mListItems.clear();
            }

            randList(bookList);
            mListItems.addAll(bookList);
            // Example: 10 shown rows plus a page of 10 give an offset of 20 for the next
            // load-more.
            mDataOffset = mListItems.size();
            mAdapter.notifyDataSetChanged();
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (hasMore) {
                recyclerView.setMode(RecyclerMode.BOTH);
            } else {
                recyclerView.setMode(RecyclerMode.TOP);
            }

        } else {

            mDataOffset = mListItems.size();
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);

            recyclerView.setVisibility(View.VISIBLE);

            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.hint_no_more_data));
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();

            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }

            recyclerView.setMode(RecyclerMode.TOP);
            mAdapter.notifyDataSetChanged();
        }
        
        // Set by onNewIntent so that new content starts at the top; it is cleared so later pages
        // do not jump back.
        if (scrollTopFlag) {
            recyclerView.scrollTo(0, 0);
            scrollTopFlag = false;
        }

    }

    /**
     * Sets the offset to the current list size so a retry resumes after the last shown row; with
     * an empty list it shows the network-error layout, otherwise it keeps the rows and only turns
     * off load-more through setState.
     */
    protected void showError(String err) {
        mDataOffset = mListItems.size();
        ToastUtil.showToast(getApplicationContext(), err);

        if (mListItems.isEmpty()) {

            mNetworkErrLayout.setVisibility(View.VISIBLE);

            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);

            recyclerView.onRefreshCompleted();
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

    protected int getDataOffset() {
        return mDataOffset;
    }

    private class NoveViewHolder extends RecyclerView.ViewHolder {

        private TextView txtName;

        private TextView txtCategory;

        private TextView txtAuthor;

        private TextView txtBrief;

        private FrescoImageView ivCover;

        private BBNovel mData;

        public NoveViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
            txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        }

        /**
         * The category line depends on the mode: in update mode with a descTitle it is
         * "descTitle:updateDate"; otherwise it is obj.category, or a name looked up from the
         * source type and categoryId when category is empty.
         */
        public void setData(BBNovel obj) {
            mData = obj;
            XMViewUtil.setText(txtName, obj.title);
            XMViewUtil.setText(txtAuthor, obj.author);
            String categoryText = "";
            if (!TextUtils.isEmpty(descTitle) && isUpdateMode) {
                categoryText = descTitle + ":" + obj.updateDate;
                XMViewUtil.setText(txtCategory, categoryText);
            } else {
                String tmp = obj.category;
                if (TextUtils.isEmpty(tmp)) {
                    tmp = BookContentFetcherCollection.getCategoryNameByCategoryId(obj.getSrcType(), obj.categoryId);
                }

                categoryText = tmp;
                XMViewUtil.setText(txtCategory, categoryText);
            }
            XMViewUtil.setText(txtBrief, obj.brief);
            // The cover loads into the Fresco view, with a placeholder colour shown until it
            // arrives.
            XMViewUtil.setCoverData(ivCover, mData.getCover(),  R.color.ft_pic_placeholde_color);
        }
    }

    /**
     * A single view type; every count and binding reads mListItems, so callers must call
     * notifyDataSetChanged after changing that list.
     */
    private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

        CommonTaleAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            // Inflated with no parent, so width and height are set explicitly below to fill the
            // row width.
            view = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            return new NoveViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            BBNovel data = mListItems.get(position);

            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BBNovel data = null;

            NoveViewHolder h = (NoveViewHolder) holder;
            data = mListItems.get(position);
            h.setData(data);
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        title = ContentUtils.t2s(getIntent().getStringExtra("title"));
        isUpdateMode = getIntent().getBooleanExtra("isUpdateMode", false);
        tabName = getIntent().getStringExtra("tabName");
        order = getIntent().getStringExtra("order");
        descTitle = getIntent().getStringExtra("descTitle");
        try {
            eqParams = (Map<String, Object>) AppParamUtils.pull("X_BookListActivity:eq");
            containsParams = (Map<String, String>) AppParamUtils.pull("X_BookListActivity:contains");
            bookList = null;
            bookList = (List<BBNovel>)AppParamUtils.pull("X_BookListActivity:bookData");
        } catch (Exception e) {

        }

        mListItems.clear();

        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        scrollTopFlag = true;

        title = AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(title) : title;

        Toolbar actionbarToolbar = (Toolbar) findViewById(R.id.toolbar);
        actionbarToolbar.setTitle(title);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setDataOffset(0);
        fetchData();
    }

    /**
     * Cleared after showBooks scrolls to the top once.
     */
    private boolean scrollTopFlag = false;    

    /**
     * The app config decides whether the banner container shows; mAdView is bound only when it
     * does, so the lifecycle forwarding below does nothing otherwise.
     */
    private void initAdmobAD() {

        bShowBannerAD = XApp.getInstance().getAppConfig().isShowFrameTopBannerAd();
        vAdRoot = findViewById(R.id.ad_container);

        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            mAdView = (XFBanner) findViewById(R.id.adView);
            vAdRoot.setVisibility(View.VISIBLE);
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> param = new HashMap<String, String>();
                param.put("evt_read_ad_banner_flag", "" + bShowBannerAD);
            }
        }, 200);

    }
    @Override
    public void onResume() {

        if (mAdView != null) {
            mAdView.onResume();
        }
        super.onResume();

        try {
            toolbar.setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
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
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        super.onDestroy();
    }
}
