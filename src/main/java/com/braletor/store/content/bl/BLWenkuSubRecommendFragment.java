/*
 * Shows a paged list of recommended sections, each a titled group of novels, fetched from Bmob
 * five sections at a time and flattened into one RecyclerView. onRefresh, onPullDown and
 * onLoadMore set mRefreshType and call fetchData, which shows the loading state and runs
 * querySections; its callback hands the result to onSectionsLoaded or onLoadFailed. Those handlers
 * share mListItems and mDataOffset: a REFRESH result replaces the list and resets the offset,
 * while later results append and advance the offset that the next query skips. NodeAdapter
 * rebuilds its rows from the whole section list, and tapping a novel row opens that novel's detail
 * screen.
 */
package com.braletor.store.content.bl;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.api.bb.BBNovel;
import com.api.bb.BLWKSection;
import com.api.content.BookContentFetcherCollection;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.read.R;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.read.widget.NetworkErrorLayout;
import com.braletor.ui.BaseFragment;
import com.braletor.ui.XApp;
import com.braletor.ui.X_BookListActivity;
import com.braletor.widget.XMViewUtil;
import com.braletor.wr.NetworkErrorLayoutOnRefreshListener;
import com.braletor.wr.RecyleViewOnBothRefreshListener;
import com.braletor.wr.RefreshRecyclerViewOnItemClickListener;
import com.braletor.wr.widget.RecyclerViewItemDecoration;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RefreshRecyclerAdapterManager;

/**
 * Implements three callback interfaces; the listener wrappers built in onCreateView are given this
 * fragment and call back into onRefresh, onPullDown, onLoadMore and onItemClick.
 */
public class BLWenkuSubRecommendFragment extends BaseFragment implements
        NetworkErrorLayoutOnRefreshListener.OnNetErrorRefreshCallback,
        RecyleViewOnBothRefreshListener.RefreshRecyclerViewBothRefreshCallBack,
        RefreshRecyclerViewOnItemClickListener.RefreshRecyclerViewAdapterOnItemClickListenerCallBack {
    /**
     * REFRESH means the next successful result replaces the list, and LOAD_MORE means it is
     * appended; onSectionsLoaded switches REFRESH to LOAD_MORE once it has cleared the list.
     */
    public static enum RefreshType {
        REFRESH, LOAD_MORE,
    }
    /**
     * setState receives the literals 1, 2 and 3, which match LOADING, LOADING_COMPLETED and
     * LOADING_FAILED.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;
    private static final int NORMAL = 4;
    /**
     * Category label colours, indexed by categoryId modulo the 8 entries; for example, categoryId
     * 10 uses index 2.
     */
    public final static int[] colorList = new int[] {-53898, -14322194,
            -16737946, -7224230, -12368055, -440940, -78643,
            -290523
    };
    private EmptyViewLayout mEmptyViewLayout;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;
    private NodeAdapter mAdapter;
    RefreshRecyclerAdapterManager refreshManager;
    /**
     * Kept across onCreateView calls, so the inflated hierarchy and its adapter survive when the
     * fragment's view is recreated.
     */
    private View contentView;
    private RefreshType mRefreshType = RefreshType.REFRESH;
    /**
     * Count of sections already loaded; querySections passes it as the query skip.
     */
    private int mDataOffset = 0;
    /**
     * Sections loaded so far, in arrival order; the adapter rows are rebuilt from it, and whether
     * it is empty decides which of the list, empty, loading and error layouts is shown.
     */
    private LinkedList<BLWKSection> mListItems;
    /**
     * Gates sortDataByDate; it starts false and nothing in this class sets it.
     */
    private boolean isNewestMode = false;

    public void setDataOffset(int offset) {
        mDataOffset = offset;
    }

    public String getResString(int resid){
        return XApp.getInstance().getResources().getString(resid);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreateView, onActivityCreated and setState all read it.
        mListItems = new LinkedList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires the views only once; on later calls the retained view is detached
        // from its old parent, because a View with a parent cannot be added to a new one.
        if(this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.xw_common_xcommonlist_layout, container, false);
            RefreshRecyclerView mRecyclerview = (RefreshRecyclerView)this.contentView.findViewById(R.id.recyclerView);
            this.contentView.findViewById(R.id.ad_container).setVisibility(View.GONE);
            this.mAdapter = new NodeAdapter();
            mRecyclerview.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));
            this.refreshManager = new RefreshRecyclerAdapterManager(this.mAdapter, new LinearLayoutManager(XApp.getInstance()));
            // BOTH enables pull-down and load-more at the bottom; the mode is later narrowed to
            // TOP when no further page is expected.
            this.refreshManager.setMode(RecyclerMode.BOTH).setOnBothRefreshListener(new RecyleViewOnBothRefreshListener(this)).setOnItemClickListener(new RefreshRecyclerViewOnItemClickListener(this)).into(mRecyclerview, XApp.getInstance());
            this.mEmptyViewLayout = (EmptyViewLayout)this.contentView.findViewById(R.id.empty_view);
            this.mLoadingLayout = (LoadingLayout)this.contentView.findViewById(R.id.pb_loading);
            this.mNetworkErrLayout = (NetworkErrorLayout)this.contentView.findViewById(R.id.networkTips);
            this.mNetworkErrLayout.setRefreshListener(new NetworkErrorLayoutOnRefreshListener(this));
        } else {
            ViewGroup parent = (ViewGroup)this.contentView.getParent();
            if(parent != null) {
                parent.removeView(this.contentView);
            }
        }

        return this.contentView;
    }

    @Override
    public void onRefresh() {
        if(this != null) {
            // Unlike onPullDown, this leaves mDataOffset unchanged before fetching.
            mRefreshType = RefreshType.REFRESH;
            this.fetchData();
        }

    }

    @Override
    public boolean isOk() {
        return !this.isDetached();
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder vh, int position) {
        if(this != null) {
            // Positions index the flattened rows, so only novel rows open a detail screen and
            // section title rows are ignored.
            Object data = this.mAdapter.getItemData(position);
            if(data instanceof BBNovel) {
                XApp.getInstance().startActivity(XWNovelDetailActivity.Instance(XApp.getInstance().getApplicationContext(), (BBNovel)data));
            }
        }

    }

    @Override
    public void onPullDown() {
        if(this != null) {
            DateUtils.formatDateTime(XApp.getInstance(), System.currentTimeMillis(), 524305);
            mRefreshType = BLWenkuSubRecommendFragment.RefreshType.REFRESH;
            // A pull-down restarts from the first section.
            this.mDataOffset = 0;
            this.fetchData();
        }
    }

    @Override
    public void onLoadMore() {
        if(this != null) {

            // mDataOffset is kept, so the query skips the sections already shown.
            mRefreshType = RefreshType.LOAD_MORE;
            this.fetchData();
        }
    }

    public void fetchData() {
        // State 1 is LOADING: the list stays visible if items exist, otherwise the spinner
        // replaces it.
        this.setState(1);
        this.querySections();
    }

    /**
     * Sorts the given list in place by updateDate, newest first, but only when isNewestMode is
     * set; otherwise the order is left unchanged.
     */
    public void sortDataByDate(List<BBNovel> novels) {
        if(this.isNewestMode) {
            try {
                // Newest first; novels without a date come before dated ones
                Collections.sort(novels, new Comparator<BBNovel>() {
                    @Override
                    public int compare(BBNovel o1, BBNovel o2) {
                        if(o1.updateDate == null && o2.updateDate != null) {
                            return -1;
                        } else if(o1.updateDate != null && o2.updateDate == null) {
                            return 1;
                        } else if(o1.updateDate == o2.updateDate) {
                            return 0;
                        } else {
                            int r = o1.updateDate.compareTo(o2.updateDate);
                            // The sign of compareTo is reversed so that later dates sort first.
                            return r > 0?-1:(r < 0?1:0);
                        }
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
        RefreshRecyclerView mRefreshView = this.refreshManager.getRecyclerView();
        // Loads only when nothing has been loaded yet; a retained list is shown again without a
        // new fetch.
        if(this.mListItems.isEmpty()) {
            this.mLoadingLayout.setVisibility(View.VISIBLE);
            mRefreshView.setVisibility(View.GONE);
            this.fetchData();
        }

    }

    /**
     * Switches the visible layouts for a state code from the constants above; LOADING_COMPLETED
     * shows the list with or without items, and LOADING_FAILED sets TOP mode in both branches,
     * which stops load-more until a later successful page restores BOTH.
     */
    public void setState(int state) {
        RefreshRecyclerView mRecyclerView = this.refreshManager.getRecyclerView();
        switch(state) {
            case LOADING:
                if(this.mListItems.size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    this.mLoadingLayout.setVisibility(View.VISIBLE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    this.mLoadingLayout.setVisibility(View.GONE);
                }

                this.mNetworkErrLayout.setVisibility(View.GONE);
                break;
            case LOADING_COMPLETED:
                if(this.mListItems.size() > 0) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    this.mLoadingLayout.setVisibility(View.GONE);
                    this.mNetworkErrLayout.setVisibility(View.GONE);
                } else {
                    this.mLoadingLayout.setVisibility(View.GONE);
                    this.mNetworkErrLayout.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                break;
            case LOADING_FAILED:
                // With nothing loaded, the error layout with its retry replaces the list;
                // otherwise the list already shown stays on screen.
                if(this.mListItems.size() == 0) {
                    this.mLoadingLayout.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.GONE);
                    mRecyclerView.setMode(RecyclerMode.TOP);
                    this.mNetworkErrLayout.setVisibility(View.VISIBLE);
                } else {
                    this.mNetworkErrLayout.setVisibility(View.GONE);
                    mRecyclerView.setMode(RecyclerMode.TOP);
                }
        }

    }

    protected void querySections() {
        BmobQuery query = new BmobQuery();
        // Skips the sections already loaded and asks for at most 5 more; NETWORK_ELSE_CACHE tries
        // the network first and falls back to cached results.
        query.setSkip(this.getDataOffset());
        query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.setLimit(5);
        query.findObjects(new FindListener<BLWKSection>() {
            @Override
            public void done(List<BLWKSection> listBLWKSections, BmobException e) {
                if(listBLWKSections != null && e == null) {
                    // Copies the results into a new list before handing them on.
                    final List<BLWKSection> rs = new LinkedList<>();
                    for (BLWKSection wkSection : listBLWKSections) {
                        rs.add(wkSection);
                    }
                    // A full page counts as "may have more": 3 results give hasMore false and TOP
                    // mode, while exactly 5 with none left lead to an empty next page, which the
                    // empty branch of onSectionsLoaded handles.
                    BLWenkuSubRecommendFragment.this.onSectionsLoaded(rs, rs.size() >= 5);
                } else {
                    BLWenkuSubRecommendFragment.this.onLoadFailed(XApp.getInstance().getResources().getString(R.string.txt_server_error));
                }
            }
        });
    }
    /**
     * Merges one page into mListItems, refreshes the adapter and sets the recycler's refresh mode
     * from hasMore.
     */
    protected void onSectionsLoaded(List<BLWKSection> datas, boolean hasMore) {
        RefreshRecyclerView mRecyclerView = refreshManager.getRecyclerView();
        // The first page after a refresh replaces the list, and the type then becomes LOAD_MORE so
        // later pages append.
        if(this.mRefreshType == BLWenkuSubRecommendFragment.RefreshType.REFRESH) {
            this.mListItems.clear();
            this.mDataOffset = 0;
            this.mRefreshType = BLWenkuSubRecommendFragment.RefreshType.LOAD_MORE;
        }

        // For an empty page, the offset is resynced to the list size and the empty view is shown
        // only when nothing at all is loaded.
        if(datas == null || datas.isEmpty()) {
            this.mDataOffset = this.mListItems.size();
            this.mNetworkErrLayout.setVisibility(View.GONE);
            this.mLoadingLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            this.setState(2);
            mRecyclerView.onRefreshCompleted();
            if(this.mListItems.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                this.mEmptyViewLayout.setVisibility(View.VISIBLE);
            } else {
                this.mEmptyViewLayout.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            this.mAdapter.notifyDataSetChanged();
        } else {

            this.mListItems.addAll(datas);
            // The adapter is rebuilt from the whole list, not just the new page.
            this.mAdapter.updateData(this.mListItems);
            // For example, the offset is 5 after a first full page; a second page of 3 makes it 8
            // and sets TOP mode.
            this.mDataOffset += datas.size();
            this.setState(2);
            mRecyclerView.onRefreshCompleted();
            this.mAdapter.notifyDataSetChanged();
            this.mEmptyViewLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            if(hasMore) {
                mRecyclerView.setMode(RecyclerMode.BOTH);
            } else {
                mRecyclerView.setMode(RecyclerMode.TOP);
            }

        }
    }

    /**
     * Resets the offset to the number of loaded sections so a retry continues after them. With
     * nothing loaded, the network error layout is shown; otherwise the list stays visible and
     * setState(3) switches the recycler to TOP mode.
     */
    protected void onLoadFailed(String msg) {
        RefreshRecyclerView mRecyclerView = refreshManager.getRecyclerView();
        this.mDataOffset = this.mListItems.size();
        if(this.mListItems.isEmpty()) {
            this.mNetworkErrLayout.setVisibility(View.VISIBLE);
            this.mLoadingLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            this.setState(3);
            mRecyclerView.onRefreshCompleted();
            this.mEmptyViewLayout.setVisibility(View.GONE);
        } else {
            this.mNetworkErrLayout.setVisibility(View.GONE);
            this.mLoadingLayout.setVisibility(View.GONE);
            this.mEmptyViewLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            // Both branches refresh the adapter and set state 3, but only the REFRESH branch also
            // calls onRefreshCompleted to end the pull-down indicator.
            if(this.mRefreshType == RefreshType.LOAD_MORE) {
                this.setState(3);
                this.mAdapter.notifyDataSetChanged();
            } else {
                this.mAdapter.notifyDataSetChanged();
                this.setState(3);
                mRecyclerView.onRefreshCompleted();
            }

        }
    }

    protected int getDataOffset() {
        return this.mDataOffset;
    }
    /**
     * Handles query results like the anonymous listener in querySections, but reaches the fragment
     * through a WeakReference, and done does nothing when fragmentRef is null or its fragment has
     * been collected.
     */
    static class MFindListener extends FindListener<BLWKSection> {

        WeakReference<BLWenkuSubRecommendFragment> fragmentRef;

        BLWenkuSubRecommendFragment getFragment(){
            BLWenkuSubRecommendFragment fragment =fragmentRef != null ? fragmentRef.get() : null;
            return fragment;
        }

        @Override
        public void done(List<BLWKSection> listBLWKSections, BmobException e) {
            BLWenkuSubRecommendFragment fragment = getFragment();
            if(fragment != null) {
                if (listBLWKSections != null && e == null) {
                    final List<BLWKSection> rs = new LinkedList<>();
                    for (BLWKSection wkSection : listBLWKSections) {
                        rs.add(wkSection);
                    }
                    fragment.onSectionsLoaded(rs, rs.size() >= 5);
                } else {
                    fragment.onLoadFailed(XApp.getInstance().getResources().getString(R.string.txt_server_error));
                }
            }
        }
    }

    /**
     * Flattens sections into rows: each section is followed by the items of its dataList. Two
     * sections holding 3 and 2 novels give 7 rows, with titles at positions 0 and 4.
     */
    private static class NodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Object> dataList = new LinkedList<>();
        protected LayoutInflater inflater = LayoutInflater.from(XApp.getInstance());

        NodeAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // View type 1 is a novel row and 2 is a section title, matching getItemViewType.
            if (i == 1) {
                View itemView = this.inflater.inflate(R.layout.bl_simple_book_item_view, null);
                // MATCH_PARENT width (-1) and WRAP_CONTENT height (-2) are set in code because
                // inflating with a null parent drops the root layout params from the XML.
                itemView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                return new BLWenkuSubRecommendFragment.TextNovelViewHolder(itemView);
            } else if (i == 2){
                View itemView = this.inflater.inflate(R.layout.x_common_section_title, null);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                return new BLWenkuSubRecommendFragment.SectionTitleViewHolder(itemView);
            }
            return null;
        }

        /**
         * Clears and rebuilds the rows from the full section list each time it is called.
         */
        public synchronized void updateData(List<BLWKSection> datas) {
            this.dataList.clear();
            for (BLWKSection bookSection : datas) {
                dataList.add(bookSection);
                dataList.addAll(bookSection.dataList);
            }

            this.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            Object item = dataList.get(position);
            if(item instanceof BBNovel) {
                return 1;
            }else if(item instanceof BLWKSection) {
                return 2;
            }
            return -1;
        }

        public Object getItemData(int position) {
            return this.dataList.get(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if(viewHolder instanceof BLWenkuSubRecommendFragment.TextNovelViewHolder) {
                ((BLWenkuSubRecommendFragment.TextNovelViewHolder)viewHolder).setData((BBNovel)this.dataList.get(i));
            } else if(viewHolder instanceof SectionTitleViewHolder) {
                ((BLWenkuSubRecommendFragment.SectionTitleViewHolder)viewHolder).setData((BLWKSection)this.dataList.get(i));
            }
        }

        @Override
        public int getItemCount() {
            return this.dataList.size();
        }
    }

    /**
     * Binds one novel row; txtCategory colour and text both come from the novel's categoryId.
     */
    private static class TextNovelViewHolder extends RecyclerView.ViewHolder {
        private BBNovel mData;
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtTag;
        private TextView txtCategory;
        private TextView txtHint;

        public TextNovelViewHolder(View itemView) {
            super(itemView);
            this.txtName = (TextView)itemView.findViewById(R.id.txt_name);
            this.txtAuthor = (TextView)itemView.findViewById(R.id.txt_author);
            this.txtTag = (TextView)itemView.findViewById(R.id.txt_tag);
            this.txtCategory = (TextView)itemView.findViewById(R.id.txt_category);
            this.txtHint = (TextView)itemView.findViewById(R.id.txt_tag_hint);
        }

        public void setData(BBNovel data) {
            this.mData = data;
            // For example, categoryId 9 picks colorList[1].
            this.txtCategory.setTextColor(colorList[data.categoryId % colorList.length]);
            XMViewUtil.setText(this.txtCategory, BookContentFetcherCollection.getCategoryNameByCategoryId(data.getSrcType(), data.categoryId));
            XMViewUtil.setText(this.txtTag, data.tags);
            XMViewUtil.setText(this.txtName, data.getName());
            XMViewUtil.setText(this.txtAuthor, "作者：" + data.author);
            XMViewUtil.setText(this.txtHint, "标签: ");
        }
    }

    private static class SectionTitleViewHolder extends RecyclerView.ViewHolder {
        private TextView txtTitle;
        private TextView txtMore;
        /**
         * Starts at -1, so the "more" click does nothing until setData binds a section whose id is
         * 0 or greater.
         */
        private int id = -1;
        public SectionTitleViewHolder(View itemView) {
            super(itemView);
            this.txtTitle = (TextView)itemView.findViewById(R.id.txt_title);
            this.txtMore = (TextView)itemView.findViewById(R.id.txt_more);
            this.txtMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(id >= 0) {
                        // Opens the same fixed book list whatever section was tapped; the id only
                        // decides whether anything opens.
                        XApp.getInstance().startActivity(X_BookListActivity.Instance(XApp.getInstance(), "BLWKSecLib", "大伙儿都在看", "order"));
                    }
                }
            });
        }

        public void setData(BLWKSection data) {
            XMViewUtil.setText(this.txtTitle, data.title);
            this.id = data.id;
        }
    }
}
