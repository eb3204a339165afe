/*
 * Shows a paged, pull-to-refresh list of novels read from the Bmob table named in the fragment
 * arguments, and opens a detail screen when a row is tapped. The static factories store the table
 * name, an optional order key, a newest flag and an optional map of equality filters (through
 * AppParamUtils) in the arguments, and onCreate copies that map into queryParams.
 * onActivityCreated starts the first fetchData, which shows a loading state and runs loadData; its
 * callback then calls either onDataLoaded or showError. Those two update the shared mListItems and
 * mDataOffset and choose which of the list, loading, empty and error views is visible. The
 * pull-down and load-more listeners set mRefreshType before fetching, and onDataLoaded reads it to
 * decide between replacing and appending; the adapter and view holder read mListItems and
 * isNewestMode directly.
 */
package com.braletor.read;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import com.braletor.api.util.ContentUtils;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.app.util.AppSettings;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.read.widget.NetworkErrorLayout;
import com.braletor.ui.AppParamUtils;
import com.braletor.ui.BaseFragment;
import com.braletor.ui.XApp;
import com.braletor.widget.XMViewUtil;
import com.braletor.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.json.JSONArray;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class XCommonListFragment extends BaseFragment {

    /**
     * REFRESH makes onDataLoaded clear the list and restart the offset at 0 before adding the
     * page, while LOAD_MORE appends the page to the rows already shown.
     */
    public enum RefreshType {
        REFRESH, LOAD_MORE
    }

    /**
     * State codes for setState; NORMAL reaches the default branch there and changes no view.
     */
    private static final int LOADING = 0x01;
    private static final int LOADING_COMPLETED = 0x02;
    private static final int LOADING_FAILED = 0x03;
    private static final int NORMAL = 0x04;

    RefreshRecyclerView refreshRecyclerView;

    private View contentView;
    private String tableName = "";
    private RefreshType mRefreshType = RefreshType.REFRESH;
    /**
     * Single backing list shared by the adapter, the click listener and the view-state logic, so
     * its order is exactly the order shown on screen.
     */
    private LinkedList<BBNovel> mListItems;
    private EmptyViewLayout mEmptyViewLayout;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;
    /**
     * Number of rows the next query skips. Refresh resets it to 0, each non-empty page adds its
     * size, and an empty page or an error sets it to the current list size; after two full pages
     * of 10 it is 20.
     */
    private int mDataOffset = 0;
    private CommonTaleAdapter mAdapter;
    protected Context activity;
    /**
     * Each entry becomes an addWhereEqualTo filter on the query; it starts empty, so a fragment
     * built without params queries the whole table.
     */
    Map<String, Object> queryParams = new HashMap<>();
    /**
     * Re-read from the "isnew" argument on every loadData and also set when the order key is
     * "order1"; it turns on date sorting and the update-date line in each row.
     */
    private boolean isNewestMode = false;

    /**
     * Stores only the table name, so no params key is written and the query gets no filters or
     * order.
     */
    public static XCommonListFragment Instance(String nagleName) {
        XCommonListFragment sbf = new XCommonListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tabName", nagleName);
        sbf.setArguments(bundle);
        return sbf;
    }

    /**
     * With isNew true, loadData orders by descending updateDate and ignores any order key.
     */
    public static XCommonListFragment InstanceWithParams(String nagleName, Map<String, Object> params, boolean isNew) {
        XCommonListFragment sbf = new XCommonListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tabName", nagleName);
        bundle.putBoolean("isnew", isNew);
        if (params != null) {
            // The map goes through AppParamUtils under a key built from this instance's hashCode.
            // The key is also kept in the Bundle, so onCreate of a recreated fragment can find it.
            AppParamUtils.put("XCommonListFragment:" + sbf.hashCode(), params);
            bundle.putString("paramsKey", "XCommonListFragment:" + sbf.hashCode());
        }
        sbf.setArguments(bundle);
        return sbf;
    }

    public static XCommonListFragment InstanceWithParams(String nagleName, Map<String, Object> params) {
        XCommonListFragment sbf = new XCommonListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tabName", nagleName);
        if (params != null) {
            AppParamUtils.put("XCommonListFragment:" + sbf.hashCode(), params);
            bundle.putString("paramsKey", "XCommonListFragment:" + sbf.hashCode());
        }
        sbf.setArguments(bundle);
        return sbf;
    }

    /**
     * The "order2" key is handed unchanged to BmobQuery.order in loadData.
     */
    public static XCommonListFragment InstanceWithParamsWithOrderByFav(String nagleName, Map<String, Object> params) {
        XCommonListFragment sbf = new XCommonListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tabName", nagleName);
        bundle.putString("order", "order2");
        AppParamUtils.put("XCommonListFragment:" + sbf.hashCode(), params);
        bundle.putString("paramsKey", "XCommonListFragment:" + sbf.hashCode());
        sbf.setArguments(bundle);
        return sbf;
    }

    public static XCommonListFragment InstanceWithParamsWithOrderByHot(String nagleName, Map<String, Object> params) {
        XCommonListFragment sbf = new XCommonListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tabName", nagleName);
        bundle.putString("order", "order3");
        AppParamUtils.put("XCommonListFragment:" + sbf.hashCode(), params);
        bundle.putString("paramsKey", "XCommonListFragment:" + sbf.hashCode());
        sbf.setArguments(bundle);
        return sbf;
    }

    /**
     * orderKey goes straight to BmobQuery.order; the value "order1" also switches the fragment
     * into newest mode.
     */
    public static XCommonListFragment InstanceWithParamsWithOrder(String nagleName, Map<String, Object> params, String orderKey) {
        XCommonListFragment sbf = new XCommonListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tabName", nagleName);
        bundle.putString("order", orderKey);
        AppParamUtils.put("XCommonListFragment:" + sbf.hashCode(), params);
        bundle.putString("paramsKey", "XCommonListFragment:" + sbf.hashCode());
        sbf.setArguments(bundle);
        return sbf;
    }


    /**
     * Sets the skip count for the next query only; a pull-down, or a REFRESH result, puts it back
     * to 0.
     */
    public void setDataOffset(int offset) {
        mDataOffset = offset;
    }

    /**
     * Resolves strings through the application instance held by XApp rather than through the
     * fragment's own context.
     */
    public String getResString(int resId) {
        return XApp.getInstance().getResources().getString(resId);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        mListItems = new LinkedList<>();
        // The key is read from the arguments set by the factory methods. When nothing was stored,
        // as with Instance or null params, the query gets no equality filters.
        String paramsKey = getArguments().getString("paramsKey");
        // The map is looked up only when a factory wrote a key into the arguments.
        Object obj = paramsKey == null ? null : AppParamUtils.pull(paramsKey);
        if (obj != null) {
            // The stored object is cast to a raw Map, so the caller must have stored a Map of
            // field names to values.
            queryParams.putAll((Map) obj);
            // Stored again so that an instance recreated by the system finds it too.
            AppParamUtils.put(paramsKey, (Map<String, Object>) obj);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once per fragment instance and then reused. On later calls it is
        // detached from its old parent before being returned, because a View can belong to only
        // one parent.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.xw_common_xcommonlist_layout, container, false);
            refreshRecyclerView = (RefreshRecyclerView) contentView.findViewById(R.id.recyclerView);
            contentView.findViewById(R.id.ad_container).setVisibility(View.GONE);
            mAdapter = new CommonTaleAdapter();

            RecyclerViewItemDecoration itemDecoration = RecyclerViewItemDecoration.
                    instanceForDividerSizeWidthDefaultColor(4);
            refreshRecyclerView.real().addItemDecoration(itemDecoration);

            // BOTH enables pull-down and load-more at the start; onDataLoaded and setState later
            // switch to TOP, which turns load-more off when no further page is expected.
            RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getContext()))
                    .setMode(RecyclerMode.BOTH)
                    .setOnBothRefreshListener(new OnBothRefreshListener() {
                        @Override
                        public void onPullDown() {
                            String label = DateUtils.formatDateTime(getActivity(),
                                    System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME
                                            | DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                            mRefreshType = RefreshType.REFRESH;
                            // Offset 0 makes the refresh query start again at the first row of the
                            // table.
                            mDataOffset = 0;
                            fetchData();
                        }

                        @Override
                        public void onLoadMore() {
                            // The offset is left as it is, so the query skips the rows already
                            // loaded and returns the next page.
                            mRefreshType = RefreshType.LOAD_MORE;
                            fetchData();
                        }
                    })
                    .setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                            // The click position indexes mListItems directly, which holds only
                            // because the adapter shows that list in the same order.
                            Object book = mListItems.get(position);
                            if (book instanceof BBNovel) {
                                Intent intent = XWNovelDetailActivity.Instance(getActivity().getApplicationContext(),
                                        (BBNovel) book);
                                startActivity(intent);
                            }
                        }
                    })
                    .into(refreshRecyclerView, getContext());
            mEmptyViewLayout = (EmptyViewLayout) contentView.findViewById(R.id.empty_view);
            mLoadingLayout = (LoadingLayout) contentView.findViewById(R.id.pb_loading);
            mNetworkErrLayout = (NetworkErrorLayout) contentView.findViewById(R.id.networkTips);

            mNetworkErrLayout
                    .setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // The error layout is shown only while mListItems is empty, and
                            // showError has then set mDataOffset to 0, so this retry starts from
                            // the first row.
                            mRefreshType = RefreshType.REFRESH;
                            fetchData();
                        }
                    });
        } else {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void fetchData() {
        // The loading state is set first, so an empty list shows the loading layout while the
        // query runs.
        setState(LOADING);
        loadData();
    }


    /**
     * 按最新来自更新时间来排序
     */
    public void sortDataByDate(List<BBNovel> data) {
        if (isNewestMode) {
            try {
                Collections.sort(data, new Comparator<BBNovel>() {
                    @Override
                    public int compare(BBNovel lhs, BBNovel rhs) {
                        if (lhs.updateDate == null && rhs.updateDate != null) return -1;
                        if (lhs.updateDate != null && rhs.updateDate == null) return 1;
                        // Reference equality covers the case where both dates are null; equal
                        // strings that are different objects fall through to compareTo, which
                        // returns 0.
                        if (lhs.updateDate == rhs.updateDate) return 0;
                        int ret = lhs.updateDate.compareTo(rhs.updateDate);
                        if (ret > 0) return -1;
                        if (ret < 0) return 1;
                        return 0;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Because mListItems and the cached view outlive view recreation, a fragment that already
        // holds rows shows them again without a new query.
        if (mListItems.isEmpty()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            refreshRecyclerView.setVisibility(View.GONE);
            fetchData();
        }

    }

    /**
     * The visible view is chosen from the list size: loading hides an empty list behind the
     * loading layout, completion always shows the list, and failure shows the error layout only
     * when there are no rows.
     */
    public void setState(int state) {
        switch (state) {
            case LOADING:
                if (mListItems.size() == 0) {
                    refreshRecyclerView.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                } else {
                    refreshRecyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                }
                mNetworkErrLayout.setVisibility(View.GONE);

                break;
            case LOADING_COMPLETED:
                if (mListItems.size() > 0) {
                    refreshRecyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                } else {
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                    refreshRecyclerView.setVisibility(View.VISIBLE);
                }
                break;
            case LOADING_FAILED:
                if (mListItems.size() == 0) {

                    mLoadingLayout.setVisibility(View.GONE);
                    refreshRecyclerView.setVisibility(View.GONE);
                    // Failure switches to TOP mode, so load-more stays off until a later page with
                    // hasMore sets BOTH again.
                    refreshRecyclerView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility(View.VISIBLE);
                } else {
                    mNetworkErrLayout.setVisibility(View.GONE);
                    refreshRecyclerView.setMode(RecyclerMode.TOP);

                }
                break;
            default:
                break;
        }
    }


    protected void loadData() {
        // The arguments are read on every call, so isNewestMode is reset from "isnew" before the
        // order key can turn it on again.
        tableName = getArguments().getString("tabName");
        isNewestMode = getArguments().getBoolean("isnew", false);
        String order = getArguments().getString("order");

        BmobQuery<BBNovel> query = new BmobQuery<>(tableName);
        // Restricts the returned columns to the fields that BBNovel rows and the sort use.
        String keys = "id,author,title,cover,order,words,categoryId,srcType,brief,chapter_count,dirId, updateDate";
        query.addQueryKeys(keys);
        if (queryParams != null && !queryParams.isEmpty()) {
            for (String key : queryParams.keySet()) {
                query.addWhereEqualTo(key, queryParams.get(key));
            }
        }
        // The newest flag wins over any order key, so the two are never applied together.
        if (isNewestMode) {
            query.order("-updateDate");
        } else if (!TextUtils.isEmpty(order)) {
            query.order(order);
            isNewestMode = order.equals("order1");
        }
        // The skip value and a limit of 10 define one page; with an offset of 20 the query returns
        // rows 21 to 30 of the ordered result.
        query.setSkip(getDataOffset());
        //查询缓存策略为优先从网络获取，如果查询网络失败则从缓存中获取
        query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
        // This matches the hasMore test below: a full page of 10 keeps load-more enabled. When
        // exactly 10 rows remain, the next load returns empty and switches to TOP.
        query.setLimit(10);

        query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray array, BmobException e) {
                // A null array is treated as failure and goes to showError, whether or not rows
                // were shown before.
                if (array != null) {
                    List<BBNovel> data = new ArrayList<>();
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        BBNovel novel = gson.fromJson(array.optJSONObject(i).toString(), BBNovel.class);
                        // Rows with an empty update date get a fixed default string, so the sort
                        // and the date line always have a value to work with.
                        if (TextUtils.isEmpty(novel.updateDate))
                            novel.updateDate = "2017-08-01";
                        data.add(novel);
                    }
                    onDataLoaded(data, data.size() >= 10);
                } else {
                    e.printStackTrace();
                    showError(XApp.getInstance().getResources().getString(R.string.txt_server_error));
                }
            }
        });
    }

    /**
     * Shuffles the given list in place using a time-seeded Random, swapping each index with a
     * random index anywhere in the list. Because Collections.sort is stable, rows with equal dates
     * keep their shuffled order in newest mode.
     */
    private static void randList(List<BBNovel> vector) {
        Random rand = new Random(System.currentTimeMillis());
        int count = (vector.size());
        for (int i = 0; i < vector.size(); i++) {
            int ran = rand.nextInt(count);
            if (ran != i) {
                BBNovel tmp = vector.get(i);
                vector.set(i, vector.get(ran));
                vector.set(ran, tmp);
            }
        }
    }

    protected void onDataLoaded(List<BBNovel> books, boolean hasMore) {
        if (mRefreshType == RefreshType.REFRESH) {
            // On refresh the old rows are dropped before the new page is added, so the list never
            // holds both old and new results.
            mListItems.clear();
            mDataOffset = 0;
        }

        if (books != null && !books.isEmpty()) {
            // Only the new page is shuffled, so rows already in the list keep their places unless
            // the newest-mode sort reorders the whole list.
            randList(books);
            mListItems.addAll(books);
            sortDataByDate(mListItems);
            // Example: a refresh returning 10 rows sets the offset to 10; a load-more returning 7
            // raises it to 17, and hasMore is false, so the mode becomes TOP.
            mDataOffset += books.size();
            mAdapter.notifyDataSetChanged();
            setState(LOADING_COMPLETED);
            refreshRecyclerView.onRefreshCompleted();
            mEmptyViewLayout.setVisibility(View.GONE);
            refreshRecyclerView.setVisibility(View.VISIBLE);
            if (hasMore) {
                refreshRecyclerView.setMode(RecyclerMode.BOTH);
            } else {
                refreshRecyclerView.setMode(RecyclerMode.TOP);
            }
        } else {
            // An empty page leaves the offset equal to the rows held, which is 0 after a refresh
            // because the list was just cleared.
            mDataOffset = mListItems.size();
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            refreshRecyclerView.setVisibility(View.VISIBLE);
            setState(LOADING_COMPLETED);
            refreshRecyclerView.onRefreshCompleted();

            // The empty view appears only when the list has no rows at all, not merely when the
            // last page was empty.
            if (mListItems.isEmpty()) {
                refreshRecyclerView.setVisibility(View.GONE);
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyViewLayout.setVisibility(View.GONE);
                refreshRecyclerView.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
            refreshRecyclerView.setMode(RecyclerMode.TOP);
        }
    }

    protected void showError(String error) {
        // Setting the offset to the list size makes the next query retry from the first row that
        // has not been loaded.
        mDataOffset = mListItems.size();
        if (mListItems.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            refreshRecyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
        } else {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            refreshRecyclerView.setVisibility(View.VISIBLE);
            // Both branches show the failure state; the refresh branch also calls
            // onRefreshCompleted to end the pull-down indicator.
            if (mRefreshType == RefreshType.LOAD_MORE) {
                setState(LOADING_FAILED);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyDataSetChanged();
                setState(LOADING_FAILED);
                refreshRecyclerView.onRefreshCompleted();
            }
        }
    }

    protected int getDataOffset() {
        return mDataOffset;
    }


    /**
     * Holds no copy of its own and always reads the fragment's mListItems, so every change to that
     * list needs a notify call.
     */
    private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected LayoutInflater layoutInflater;

        CommonTaleAdapter() {
            super();
            layoutInflater = LayoutInflater.from(activity);
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 is what getItemViewType returns for each BBNovel row.
            if (viewType == 1) {
                // The view is inflated without a parent, so full-width layout params are set by
                // hand.
                View view = layoutInflater.inflate(R.layout.xw_common_novel_item_layout, null);
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                return new NoveViewHolder(view);
            }
            return null;
        }

        /**
         * Replaces the whole contents of the shared list and redraws it; mDataOffset is left
         * unchanged.
         */
        public synchronized void updateData(List<BBNovel> books) {
            mListItems.clear();
            mListItems.addAll(books);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if (mListItems.get(position) instanceof BBNovel)
                return 1;
            return -1;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NoveViewHolder)
                ((NoveViewHolder) holder).setData(mListItems.get(position));
        }


        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    private class NoveViewHolder extends RecyclerView.ViewHolder {

        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtCategory;
        private TextView txtBrief;
        private FrescoImageView ivCover;
        private BBNovel mData;
        private TextView txtUpdateDate;

        public NoveViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
            txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
            txtUpdateDate = (TextView) itemView.findViewById(R.id.txt_updateDate);
        }

        /**
         * The formatted brief is written back into the shared BBNovel, so binding the same row
         * again runs both formatters on their own output.
         */
        public void setData(final BBNovel data) {
            mData = data;
            XMViewUtil.setCoverData(ivCover, mData.cover, R.color.ft_pic_placeholde_color);
            String categoryName = BookContentFetcherCollection.getCategoryNameByCategoryId(mData.getSrcType(),
                    mData.categoryId);

            XMViewUtil.setText(txtCategory, categoryName);

            mData.brief = ContentUtils.formatBrief(mData.brief);
            mData.brief = ContentUtils.formatParagraph(mData.brief);

            XMViewUtil.setText(txtBrief, mData.brief);

            final String name = mData.getName();
            XMViewUtil.setText(txtName, name);
            XMViewUtil.setText(txtAuthor, mData.author);
            // The update-date line is shown only in newest mode, matching the date sort.
            if (isNewestMode) {
                txtUpdateDate.setVisibility(View.VISIBLE);
                try {
                    boolean isTs = AppSettings.getInstance().isTransLanMode();
                    // The color resource is inserted into the font tag as its int value, and when
                    // the settings report translation mode the whole HTML string is converted with
                    // s2t.
                    String html = "最后更新:<font color=\"" + XApp.getInstance().getResources().getColor(R.color.colorPrimary) + "\">" + mData.updateDate + "</font>";
                    Spanned spanned = Html.fromHtml(isTs ? ContentUtils.s2t(html) : html);
                    txtUpdateDate.setText(spanned);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If building or parsing the HTML throws, the line falls back to plain text
                    // without color.
                    String html = "最后更新:" + mData.updateDate;
                    XMViewUtil.setText(txtUpdateDate, html);
                }

            } else {
                txtUpdateDate.setVisibility(View.GONE);
            }
        }
    }

}
