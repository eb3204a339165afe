/*
 * Shows a tab of book categories fetched from a Bmob table, falling back to locally stored
 * defaults, in a pull-to-refresh list that reuses its content view across view recreation. The
 * fragment's "type" argument filters the query; queryCategories parses the first matching record's
 * JSON into CategoryData objects and hands them to showCategories. showCategories rebuilds a flat
 * row list of a channel title followed by that channel's category grid. Tapping a grid cell opens
 * a book list activity chosen by the item's source type. setState switches visibility between the
 * loading, error, empty and list views based on whether data is already held.
 */
package com.braletor.read;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.api.content.BookContentFetcherCollection;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.braletor.app.util.AppSettings;
import com.braletor.bean.CategoryData;
import com.braletor.bean.CategoryItem;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.read.widget.NetworkErrorLayout;
import com.braletor.ui.BaseFragment;
import com.braletor.ui.X_BookListActivity;
import com.braletor.ui.X_JJ3BookListActivity;
import com.braletor.widget.FTGridView;
import com.braletor.widget.XMViewUtil;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.listener.OnLoadMoreListener;
import space.sye.z.library.listener.OnPullDownListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class Mx2TabCategoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {


    /**
     * Records whether a fetch came from pulling down or from loading more; set by the listeners
     * before each fetchData call.
     */
    public enum RefreshType {
        REFRESH,//下拉刷新
        LOAD_MORE;//上拉加载更多
    }

    /**
     * View states passed to setState; NORMAL leaves all visibilities unchanged.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;
    private static final int NORMAL = 4;
    /**
     * 分类列表
     */
    private ArrayList<CategoryData> mCategoryListData = new ArrayList<>();
    /**
     * 自定义下拉刷新列表
     */
    private RefreshRecyclerView mPullRefreshScrollView;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;
    private EmptyViewLayout mEmptyViewLayout;
    // 内容View
    private View contentView;
    /**
     * Flattened rows for the adapter, holding CategoryChannelTitle and CategoryData objects in
     * alternating order.
     */
    private List<Object> displayDataList = new ArrayList<>();
    private CommonCategoryWidgetAdapter mAdapter;

    private int type;

    //下拉刷新,或者加载更多
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;

    /**
     * Passes the type through the arguments bundle, which the framework keeps when it recreates
     * the fragment, so onCreate can read it back.
     */
    public static Mx2TabCategoryFragment Instance(int type) {
        Mx2TabCategoryFragment f = new Mx2TabCategoryFragment();
        Bundle bd = new Bundle();
        bd.putInt("type", type);
        f.setArguments(bd);
        return f;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent is the category grid of a CategoryDataViewHolder, whose adapter is always a
        // BookCategoryAdapter; the bounds check guards against positions outside its list.
        BookCategoryAdapter adapter = (BookCategoryAdapter) (((GridView) parent).getAdapter());
        if (position >= 0 && position < adapter.getCount()) {
            CategoryItem item = adapter.getItem(position);
            Intent i;
            // Source type 9 opens its own list activity with the raw type; any other type is first
            // mapped to a name by BookContentFetcherCollection.
            if (item.srcType == 9) {
                i = X_JJ3BookListActivity.Instance(getActivity().getApplicationContext(), item.srcType, item.id, item.name);
            } else {
                String bBookName = BookContentFetcherCollection.getBBookNameBySourceType(item.srcType);
                i = X_BookListActivity.Instance(getActivity().getApplicationContext(), bBookName, item.id, item.name);
            }
            startActivity(i);
        }
    }

    /**
     * Formats the current moment as year-month-day and 24-hour time using the default locale and
     * time zone.
     */
    private String getCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been built through Instance; otherwise getArguments
        // returns null here.
        type = getArguments().getInt("type");
    }

    /**
     * Runs after onCreateView, so every view field is set by now.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEmptyViewLayout.setVisibility(View.GONE);
        // Fetches only when nothing is held yet, so a reused fragment whose view is recreated
        // keeps its loaded categories instead of querying again.
        if (mCategoryListData.isEmpty()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mPullRefreshScrollView.setVisibility(View.GONE);
            fetchData();
        }

        mPullRefreshScrollView.setMode(RecyclerMode.TOP);
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in contentView and reused the next time the framework asks for
        // a view, which keeps the list and its state.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.xw_tab_category_act, container, false);
            mPullRefreshScrollView = (RefreshRecyclerView) contentView.findViewById(R.id.pull_refresh_list);
            mEmptyViewLayout = (EmptyViewLayout) contentView.findViewById(R.id.empty_view);
            mLoadingLayout = (LoadingLayout) contentView.findViewById(R.id.progressBar);
            mNetworkErrLayout = (NetworkErrorLayout) contentView.findViewById(R.id.networkTips);
            // The retry button on the network error view starts a fresh fetch as a refresh.
            mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mRefreshType = RefreshType.REFRESH;
                    fetchData();
                }
            });

            mPullRefreshScrollView.setMode(RecyclerMode.TOP);

            mPullRefreshScrollView.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    mRefreshType = RefreshType.LOAD_MORE;
                    fetchData();
                }
            });
            mPullRefreshScrollView.setOnPullDownListener(new OnPullDownListener() {
                @Override
                public void onPullDown() {
                    mPullRefreshScrollView.setMode(RecyclerMode.TOP);
                    mRefreshType = RefreshType.REFRESH;
                    fetchData();
                }
            });
            // Reserves 6 px on the right and 16 px below each row, then paints a 16 px band under
            // every visible child.
            mPullRefreshScrollView.real().addItemDecoration(new RecyclerView.ItemDecoration() {

                ColorDrawable divider = new ColorDrawable(0xFFDDDDDD);

                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.set(0, 0, 6, 16);
                }

                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    final int left = 0;
                    final int right = 0 + c.getWidth();
                    final int childCount = parent.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        final View child = parent.getChildAt(i);
                        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                        // The band starts at the child's bottom edge plus its bottom margin, and
                        // is drawn 6 px wider than the canvas.
                        final int top = child.getBottom() + params.bottomMargin;
                        final int bottom = top + divider.getIntrinsicHeight();
                        divider.setBounds(left, top, right + 6, top + 16);
                        divider.draw(c);
                    }
                }
            });

            // The adapter starts from a copy of the still-empty row list; later rows arrive
            // through updateData.
            mAdapter = new CommonCategoryWidgetAdapter(getContext(), displayDataList);
            // Attaches the adapter with a vertical linear layout and registers a second pull-down
            // listener that also triggers a refresh.
            RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getContext()))
                    .setMode(RecyclerMode.TOP)
                    .setOnPullDownListener(new OnPullDownListener() {
                        @Override
                        public void onPullDown() {
                            mRefreshType = RefreshType.REFRESH;
                            fetchData();
                        }
                    }).into(mPullRefreshScrollView, getContext());

        } else {
            // A reused view may still be attached to the previous container; it must be detached
            // first because a view can have only one parent.
            ViewGroup vg = (ViewGroup) contentView.getParent();
            if (vg != null)
                vg.removeView(contentView);
        }
        return contentView;
    }

    /**
     * Reads the first record (skip 0, limit 1) whose type equals this tab's type;
     * NETWORK_ELSE_CACHE tries the network and uses the cached result if that fails.
     */
    protected void queryCategories() {
        BmobQuery<BB_CommonText> query = new BmobQuery<BB_CommonText>();
        query.addWhereEqualTo("type", type);
        query.setSkip(0);
        query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.setLimit(1);
        query.findObjects(new FindListener<BB_CommonText>() {
            public void done(List<BB_CommonText> object, BmobException e) {
                // data stays null when no record came back, the record is null, or its JSON cannot
                // be parsed; each case falls through to the defaults below.
                List<CategoryData> data = null;
                if (object != null && !object.isEmpty()) {
                    BB_CommonText dbData = object.get(0);
                    if (dbData != null) {
                        Type listType = new TypeToken<ArrayList<CategoryData>>() {
                        }.getType();
                        try {
                            // The record's content is a JSON array of CategoryData, e.g. two
                            // objects give a list of size 2, each then initialised through load().
                            data = new Gson().fromJson(dbData.content, listType);
                            if (data != null) {
                                for (CategoryData categoryData : data) {
                                    categoryData.load();
                                }
                            }
                        } catch (JsonParseException ex) {
                            data = null;
                        }
                    }
                }

                //内容为空或解析失败时，使用默认分类数据
                if (data == null) {
                    // Default categories come from AppSettings, so the list is filled even when
                    // the query returns nothing or an error.
                    List<CategoryData> defaultData = AppSettings.getInstance().loadCategoryData();
                    data = defaultData;
                }

                showCategories(data);
            }
        });
    }


    /**
     * Updates the visible state before querying, so an empty tab shows the loading view while the
     * asynchronous query runs.
     */
    public void fetchData() {
        setState(LOADING);
        queryCategories();
    }


    /**
     * Each state keeps the list visible once data is held and only uses the full-screen loading or
     * error views while mCategoryListData is empty.
     */
    public void setState(int nextState) {
        switch (nextState) {
            case LOADING://正在加载中
                if (mCategoryListData.isEmpty()) {
                    mPullRefreshScrollView.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                } else {
                    mPullRefreshScrollView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                }
                mNetworkErrLayout.setVisibility(View.GONE);
                mEmptyViewLayout.setVisibility(View.GONE);
                break;
            case LOADING_COMPLETED://加载完毕
                // Both branches show the list and hide the loading and error views; only the empty
                // branch also hides the empty view.
                if (!mCategoryListData.isEmpty()) {
                    mPullRefreshScrollView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                } else {
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                    mPullRefreshScrollView.setVisibility(View.VISIBLE);
                    mEmptyViewLayout.setVisibility(View.GONE);
                }
                break;
            case LOADING_FAILED://加载失败
                // With nothing loaded, the network error view with its retry button replaces the
                // list; with data held, the existing list stays on screen.
                if (mCategoryListData.isEmpty()) {
                    mLoadingLayout.setVisibility(View.GONE);
                    mPullRefreshScrollView.setVisibility(View.GONE);
                    mPullRefreshScrollView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility(View.VISIBLE);
                    mEmptyViewLayout.setVisibility(View.GONE);
                } else {
                    mEmptyViewLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                    mPullRefreshScrollView.setMode(RecyclerMode.TOP);
                }
                break;
            case NORMAL:
                break;
            default:
                break;
        }
    }


    /**
     * Colour sets for channel titles, chosen in onBindViewHolder by row position modulo the list
     * size.
     */
    static List<Style> styles = new ArrayList<Style>();

    // 频道标题的配色，按位置轮换
    static {
        styles.add(new Style(-3394714, -3381760, -3381760, -11842741));
        styles.add(new Style(-39424, -10197916, -10197916, -11842741));
        styles.add(new Style(-16737997, -6710938, -6710938, -11842741));
    }

    /**
     * A null argument keeps the previously held categories and just rebuilds the rows from them; a
     * non-null list replaces them.
     */
    protected void showCategories(List<CategoryData> incomingData) {
        if (incomingData != null) {
            mCategoryListData.clear();
            mCategoryListData.addAll(incomingData);
        }

        // Two rows are produced per category, e.g. categories A and B give [title A, grid A, title
        // B, grid B].
        displayDataList.clear();
        for (CategoryData categoryData : mCategoryListData) {
            displayDataList.add(new CategoryChannelTitle(categoryData.channelName));
            displayDataList.add(categoryData);
        }
        // The adapter copies the rows into its own list, so later changes to displayDataList do
        // not reach it until the next updateData.
        mAdapter.updateData(displayDataList);
        mPullRefreshScrollView.setMode(RecyclerMode.TOP);
        setState(LOADING_COMPLETED);
        // Stops the pull-down indicator; the visibility calls after it force the list on screen
        // whatever setState chose.
        mPullRefreshScrollView.onRefreshCompleted();
        mEmptyViewLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mPullRefreshScrollView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Maps each row object to one of three view types by its class and binds the matching holder.
     */
    public class CommonCategoryWidgetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<Object> items;
        Context context;

        public CommonCategoryWidgetAdapter(Context context, List<Object> _items) {
            this.context = context;
            // Copies the given list so the adapter owns its rows and updateData is the only way to
            // change them.
            items = new ArrayList<Object>(_items);
        }

        /**
         * Synchronized so clearing and refilling the rows happen as one step if called from more
         * than one thread.
         */
        public synchronized void updateData(List<Object> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View types 1, 2 and 3 match the values from getItemViewType; any other value yields
            // no holder.
            if (viewType == 1) {  //Category Title
                View v = LayoutInflater.from(getContext()).inflate(R.layout.xw_book_category_title_item_layout, parent, false);
                return new CategoryTitleViewHolder(v);
            } else if (viewType == 2) { //频道名称
                View v = LayoutInflater.from(getContext()).inflate(R.layout.xw_book_category_channel_title_item_layout, parent, false);
                return new CategoryChannelTitleViewHolder(v);
            } else if (viewType == 3) { //分类
                View v = LayoutInflater.from(getContext()).inflate(R.layout.xw_category_data_layout, parent, false);
                return new CategoryDataViewHolder(v);
            }

            return null;
        }

        @Override
        public int getItemViewType(int position) {
            final Object theItem = items.get(position);
            if (theItem instanceof CategoryTitle) {
                return 1;
            } else if (theItem instanceof CategoryChannelTitle) {
                return 2;
            } else if (theItem instanceof CategoryData) {
                return 3;
            }

            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof CategoryTitleViewHolder) {
                final CategoryTitle theItem = (CategoryTitle) items.get(position);
                CategoryTitleViewHolder titleViewHolder = (CategoryTitleViewHolder) holder;
                titleViewHolder.bind(theItem.titleText);
            } else if (holder instanceof CategoryChannelTitleViewHolder) {
                final CategoryChannelTitle theItem = (CategoryChannelTitle) items.get(position);
                CategoryChannelTitleViewHolder channelTitleViewHolder = (CategoryChannelTitleViewHolder) holder;
                // Channel titles sit at even positions 0, 2, 4, 6, which modulo 3 pick styles 0,
                // 2, 1, 0.
                channelTitleViewHolder.bind(theItem.channelName, styles.get(position % styles.size()));
            } else if (holder instanceof CategoryDataViewHolder) {
                final CategoryData theItem = (CategoryData) items.get(position);
                CategoryDataViewHolder categoryDataViewHolder = (CategoryDataViewHolder) holder;
                categoryDataViewHolder.bind(theItem);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


    }

    /**
     * Holds one text view for a CategoryTitle row.
     */
    private class CategoryTitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        String title;

        CategoryTitleViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.txt_name);
        }

        void bind(String theItem) {
            title = theItem;
            XMViewUtil.setText(titleView, title);
        }
    }

    /**
     * Colours the channel name with the chosen Style's textColor; the other three colours are not
     * read here.
     */
    private class CategoryChannelTitleViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        CategoryChannelTitleViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.txt_name);
        }

        void bind(String channelName, Style theItem) {
            nameView.setTextColor(theItem.textColor);
            XMViewUtil.setText(nameView, channelName);
        }
    }

    private class CategoryDataViewHolder extends RecyclerView.ViewHolder {
        FTGridView gridView;
        CategoryData data;

        /**
         * Every category grid reports taps to the fragment's onItemClick.
         */
        CategoryDataViewHolder(View v) {
            super(v);
            gridView = (FTGridView) v.findViewById(R.id.ft_list);
            gridView.setOnItemClickListener(Mx2TabCategoryFragment.this);
        }

        /**
         * Builds a new adapter on each bind, so a recycled holder always shows the grid of the
         * category now at its position.
         */
        void bind(CategoryData theItem) {
            data = theItem;

            BookCategoryAdapter adapter = new BookCategoryAdapter(data.srcType, data.data);
            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Wraps the category's item list without copying it; item ids are simply the positions.
     */
    private class BookCategoryAdapter extends BaseAdapter {

        List<CategoryItem> items;
        int srcType;

        BookCategoryAdapter(int _srcType, List<CategoryItem> dataList) {
            items = dataList;
            srcType = _srcType;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CategoryItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a cell only when there is no recycled view, and keeps its holder in the
            // view tag so a reused cell skips the lookup.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ft_store_category_item_layout, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            ViewHolder vh = (ViewHolder) convertView.getTag();
            CategoryItem item = getItem(position);
            vh.bind(item);
            return convertView;
        }

        private class ViewHolder {
            TextView nameView;
            CategoryItem item;

            public ViewHolder(View convertView) {
                nameView = ((TextView) convertView.findViewById(R.id.txt_name));
            }

            void bind(CategoryItem theItem) {
                item = theItem;
                XMViewUtil.setText(nameView, item.name);
            }
        }
    }

    /**
     * Four colours for a channel title; only textColor is used by the holders shown.
     */
    static class Style {
        int textColor;
        int accentColor;
        int highlightColor;
        int subtleColor;

        public Style(int textColor, int accentColor, int highlightColor,
                     int subtleColor) {
            super();
            this.textColor = textColor;
            this.accentColor = accentColor;
            this.highlightColor = highlightColor;
            this.subtleColor = subtleColor;
        }


    }

    /**
     * Row type meaning a plain title line, bound to view type 1.
     */
    public class CategoryTitle {
        String titleText;

        public CategoryTitle(String titleText) {
            this.titleText = titleText;
        }
    }

    /**
     * Row type carrying a channel name; showCategories places one before each category grid.
     */
    public class CategoryChannelTitle {
        String channelName;

        public CategoryChannelTitle(String channelName) {
            this.channelName = channelName;
        }
    }
}
