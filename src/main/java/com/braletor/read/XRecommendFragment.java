/*
 * Shows a pull-to-refresh, load-more list of recommendation groups fetched with a Bmob query, up
 * to six groups per page. Each fetched B_H_XRecommend is flattened into mListItems as a title row
 * followed by its BBNovel rows, and the adapter reads that shared list both to pick a view type
 * and to bind holders. fetchData sets the loading state and then calls loadData; the query
 * callback goes to onDataLoaded or showError, which update mListItems, mDataOffset and the
 * visibility of the list, loading, empty and network-error layouts. mRefreshType must be set
 * before each fetch because the callback reads it to decide between replacing and appending rows.
 */
package com.braletor.read;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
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
import com.api.content.BookContentFetcherCollection;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.app.util.AppSettings;
import com.braletor.bean.B_H_XRecommend;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.read.widget.NetworkErrorLayout;
import com.braletor.ui.BaseFragment;
import com.braletor.ui.XApp;
import com.braletor.ui.X_JJ3BookListActivity;
import com.braletor.widget.XMViewUtil;

import java.util.LinkedList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class XRecommendFragment extends BaseFragment {

    /**
     * Display states accepted by setState; NORMAL has no case there, so it falls to default and
     * changes nothing.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;
    private static final int NORMAL = 4;
    /**
     * Pull-to-refresh wrapper; real() gives the inner RecyclerView, which is where the divider
     * decoration is added.
     */
    RefreshRecyclerView recyclerView;
    protected Context activity;
    /**
     * Inflated once and reused by later onCreateView calls, so the adapter, listeners and loaded
     * rows survive view recreation.
     */
    private View contentView;

    private CommonTaleAdapter mAdapter;
    /**
     * Mixed rows in display order, B_H_XRecommend titles and BBNovel books; adapter positions and
     * click positions index straight into it, and being final the adapter and every listener see
     * the same instance.
     */
    private final LinkedList<Object> mListItems = new LinkedList<>();


    private EmptyViewLayout mEmptyViewLayout;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;
    /**
     * Read by the query callback: REFRESH clears the list before adding the page, LOAD_MORE
     * appends to it.
     */
    private RefreshType mRefreshType = RefreshType.REFRESH;
    /**
     * Skip count passed to the next query; onPullDown and a REFRESH result reset it to 0, and each
     * successful page adds its number of groups.
     */
    private int mDataOffset = 0;


    public XRecommendFragment() {
    }

    public static XRecommendFragment Instance() {
        return new XRecommendFragment();
    }
    /**
     * Sets the skip used by the next loadData; a pull-down or a REFRESH result later resets it to
     * 0.
     */
    public void setDataOffset(int dataOffset) {
        mDataOffset = dataOffset;
    }
    public String getResString(int id) {
        return XApp.getInstance().getResources().getString(id);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept here because CommonTaleAdapter's constructor, run in onCreateView, builds its
        // LayoutInflater from this context.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On later calls the cached view is reused; the else branch detaches it from its old
        // parent first, because Android will not add a view that already has a parent.
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.xw_common_xcommonlist_layout, container, false);
            recyclerView = (RefreshRecyclerView) contentView.findViewById(R.id.recyclerView);
            View adv =  contentView.findViewById(R.id.ad_container);
            // The shared list layout has an ad slot that this screen keeps hidden.
            adv.setVisibility(View.GONE);

            mAdapter = new CommonTaleAdapter();
            recyclerView.real().addItemDecoration(new RecyclerView.ItemDecoration() {

                ColorDrawable divider=new ColorDrawable(0xFFE2E2E2);
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Reserves 4 px below every row; onDraw paints the divider band into exactly
                    // that gap.
                    outRect.set(0, 0, 0, 4);
                }

                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    int left = 0;
                    int right = c.getWidth();
                    int childCount = parent.getChildCount();
                    for (int i = 0; i < childCount; i++)
                    {
                        View childView = parent.getChildAt(i);
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) childView.getLayoutParams();

                        // The band starts at the child's bottom plus its bottom margin and is 4 px
                        // tall, matching getItemOffsets, e.g. a child ending at 300 with no margin
                        // gets a band from 300 to 304 across the full canvas width.
                        int top=params.bottomMargin+childView.getBottom();
                        divider.getIntrinsicHeight();
                        int bottom=top+4;
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }
                }
            });
            // BOTH enables pull-down refresh and bottom load-more; onDataLoaded and setState later
            // switch to TOP to turn load-more off when a short page arrives or a load fails.
            RecyclerViewManager.with(mAdapter,new LinearLayoutManager(getContext()))
                    .setMode(RecyclerMode.BOTH)
                    .setOnBothRefreshListener(new OnBothRefreshListener() {
                        @Override
                        public void onPullDown() {
                            DateUtils.formatDateTime(getActivity(),System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            // Pull-down restarts from the first group, and the REFRESH type makes
                            // onDataLoaded clear the existing rows.
                            mRefreshType = RefreshType.REFRESH;
                            mDataOffset=0;
                            fetchData();

                        }

                        @Override
                        public void onLoadMore() {
                            // Load-more keeps mDataOffset, so the query skips the groups already
                            // shown.
                            mRefreshType = RefreshType.LOAD_MORE;
                            fetchData();
                        }
                    })
                    .setOnItemClickListener( new RefreshRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                            // Only book rows open the detail screen; title rows react only through
                            // their own More link.
                            Object data=mListItems.get(position);
                            if(data instanceof BBNovel){
                                BBNovel book=(BBNovel)data;
                                startActivity( XWNovelDetailActivity.Instance(getActivity().getApplicationContext(),book));
                            }
                        }
                    })
                    .into(recyclerView,getContext());

            mEmptyViewLayout = (EmptyViewLayout) contentView
                    .findViewById(R.id.empty_view);
            mLoadingLayout = (LoadingLayout) contentView
                    .findViewById(R.id.pb_loading);
            mNetworkErrLayout = (NetworkErrorLayout) contentView
                    .findViewById(R.id.networkTips);

            mNetworkErrLayout
                    .setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Retry from the error layout reloads as REFRESH but, unlike
                            // onPullDown, leaves mDataOffset as it is.
                            mRefreshType = RefreshType.REFRESH;
                            fetchData();
                        }
                    });

        } else {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (null != parent) {
                parent.removeView(contentView);
            }
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void fetchData(){
        // The state is set before the query starts so the indicator is already showing while the
        // request is pending.
        setState(LOADING);
        loadData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a fragment with no rows fetches here; when it returns with rows already loaded the
        // retained list is shown as is.
        if(mListItems.isEmpty()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            fetchData();
        }
    }

    /**
     * Chooses which of the list, loading and network-error layouts is visible from the state and
     * from whether rows already exist; with rows present, LOADING keeps the list on screen instead
     * of the full-screen spinner, and LOADING_FAILED always sets TOP mode, turning load-more off.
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

    /**
     * Requests up to six groups starting at getDataOffset(), trying the network first and falling
     * back to the local cache. hasMore is true only for a full page, e.g. six results give true
     * and four give false, which in turn decides whether load-more stays enabled.
     */
    protected void loadData(){
        BmobQuery<B_H_XRecommend> query = new BmobQuery<>();
        query.setSkip(getDataOffset());
        query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.setLimit(6);
        query.findObjects(new FindListener<B_H_XRecommend>() {
            @Override
            public void done(List<B_H_XRecommend> data, BmobException e) {
                // A failed or null result, or an empty load-more page, goes to showError. An
                // empty refresh goes to onDataLoaded, which shows the empty view.
                if(e==null && data!=null && (!data.isEmpty() || mRefreshType == RefreshType.REFRESH)){
                    for (B_H_XRecommend recommend:data){
                        // load() runs on every group before onDataLoaded reads that group's
                        // dataList.
                        recommend.load();
                    }
                    onDataLoaded(data,data.size()>=6);

                }else{
                    showError(XApp.getInstance().getResources().getString(R.string.txt_server_error));
                }
            }
        });
    }

    protected void onDataLoaded(List<B_H_XRecommend> data,boolean hasMore){
        // A refresh empties the list and restarts the offset before the new page is appended, so
        // old and new rows never mix.
        if (mRefreshType == RefreshType.REFRESH) {
            mListItems.clear();
            mDataOffset = 0;
        }

        if (null != data && !data.isEmpty()) {
            // A full page means another may follow, so both switches stay on; a short page leaves
            // only pull-down.
            if (hasMore) {
                //发现还有更多数据，打开两个开关
                recyclerView.setMode(RecyclerMode.BOTH);
            } else {
                //没有更多数据，关闭底部加载;
                recyclerView.setMode(RecyclerMode.TOP);
            }

            // Each group becomes one title row followed by one row per book, e.g. two groups of
            // three books add eight rows.
            for (B_H_XRecommend recommend : data){
                mListItems.add(recommend);
                for(BBNovel book:recommend.dataList ){
                    mListItems.add(book);
                }
            }
            // The offset grows by groups, not by rows, e.g. 0 to 6 after a full first page, so the
            // next query skips those six groups.
            mDataOffset += data.size();
            mAdapter.notifyDataSetChanged();
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }else{
            mDataOffset = data.size();
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            // With no rows at all the empty view replaces the list; otherwise the rows loaded
            // earlier stay visible.
            if (mListItems.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyViewLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * With no rows the full-screen network-error layout is shown so the user can retry; with rows
     * the list stays visible and LOADING_FAILED turns load-more off.
     */
    protected void showError(String message) {
        mDataOffset = mListItems.size();
        if (mListItems.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            // onRefreshCompleted ends the pull-down or load-more indicator on each path through
            // this method.
            recyclerView.onRefreshCompleted();
        } else {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (mRefreshType == RefreshType.LOAD_MORE) {
                setState(LOADING_FAILED);
                mAdapter.notifyDataSetChanged();
                recyclerView.onRefreshCompleted();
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

    /**
     * Which action started the current fetch; read later by the query callback.
     */
    public enum RefreshType {
        REFRESH, LOAD_MORE
    }

    /**
     * Title row for one group; its More link opens the book list for the group's srcType,
     * categoryId and name, read from mData at click time so a recycled holder always uses its
     * latest binding.
     */
    private class RecommendTitleViewHolder extends RecyclerView.ViewHolder {
        private B_H_XRecommend mData;
        private View view;
        private TextView txtName;
        private TextView txtMore;


        public void setData(B_H_XRecommend data) {
            this.mData = data;
            // The background cycles through color_list by group id, e.g. id 6 with four colors
            // picks index 2.
            view.setBackgroundColor(color_list[data.id%color_list.length]);
            XMViewUtil.setText(txtName, data.name);
            XMViewUtil.setText(txtMore,"更多");
        }

        public RecommendTitleViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            txtName = (TextView) itemView.findViewById(R.id.txt_title);
            txtMore = (TextView) itemView.findViewById(R.id.txt_more);
            txtMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(X_JJ3BookListActivity.Instance(XApp.getInstance().getApplicationContext(),mData.srcType,mData.categoryId,mData.name));

                }
            });

        }
    }

    /**
     * Book row showing name, author, category, brief and cover of one BBNovel.
     */
    private class NovelViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtBrief;
        private TextView txtCategory;
        private FrescoImageView ivCover;
        private BBNovel mData;

        public void setData(BBNovel data) {
            this.mData = data;
            // When trans-lan mode is on, each displayed string is passed through ContentUtils.s2t
            // before being set.
            boolean isCategoryC =  AppSettings.getInstance().isTransLanMode();
            txtName.setText(isCategoryC ? ContentUtils.s2t(data.getName()): data.getName());
            txtAuthor.setText(isCategoryC ? ContentUtils.s2t(data.author): data.author);
            XMViewUtil.setCoverData(ivCover, data.cover, R.color.ft_pic_placeholde_color);
            // The category label is looked up from the book's source type and category id rather
            // than stored on the book.
            String category=BookContentFetcherCollection.getCategoryNameByCategoryId(data.getSrcType(),data.categoryId);
            txtCategory.setText(isCategoryC ? ContentUtils.s2t(category): category);

            // The formatted brief is written back into the BBNovel, so the object in mListItems
            // keeps the formatted text and every later bind formats it again.
            data.brief = ContentUtils.formatBrief(data.brief);
            data.brief = ContentUtils.formatParagraph(data.brief);
            txtBrief.setText(isCategoryC ? ContentUtils.s2t(data.brief): data.brief);

        }

        public NovelViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
            txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        }
    }

    /**
     * Reads mListItems directly for both count and binding, so every change to the list must be
     * followed by notifyDataSetChanged.
     */
    private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;

        CommonTaleAdapter() {
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Type 1 inflates the group title layout and type 2 the book layout, matching the
            // values from getItemViewType.
            if (viewType == 1) {
                // Inflated without a parent, so full-width, wrap-height layout params are set by
                // hand.
                View itemView = inflater.inflate(R.layout.mx_recommend_title_layout, null);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                holder = new RecommendTitleViewHolder(itemView);

            } else if (viewType == 2) {
                View itemView = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                holder = new NovelViewHolder(itemView);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Title groups map to type 1, books to type 2, anything else to -1.
            if (mListItems.get(position) instanceof B_H_XRecommend) {
                return 1;
            } else if (mListItems.get(position) instanceof BBNovel) {
                return 2;
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Dispatch is by holder class; the casts hold because each holder class is created
            // only for the item type it binds.
            if (holder instanceof RecommendTitleViewHolder) {
                RecommendTitleViewHolder h1 = (RecommendTitleViewHolder) holder;
                h1.setData((B_H_XRecommend) mListItems.get(position));
            } else if (holder instanceof NovelViewHolder) {
                NovelViewHolder h1 = (NovelViewHolder) holder;
                h1.setData((BBNovel) mListItems.get(position));
            }

        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    /**
     * ARGB background colors for group title rows, chosen by group id modulo the array length.
     */
    public static int color_list[]={0xFFEE6AA2,0xFF4DA8FC,0xFF46A939,0xFFF68F25};
}
