/*
 * Shows the categories of one site type in a pull-enabled recycler list and opens a book list for
 * the tapped category. fetchData sets the loading state, then loadCategories synchronously appends
 * the categories from BookContentFetcherCollection, refreshes the adapter and switches to the
 * completed state. setState shows or hides the recycler, the loading spinner and the network-error
 * layout depending on whether mListItems is empty. The refresh listeners, the click handler, the
 * adapter and the view holder all read or change mListItems, which is the screen's only data
 * state.
 */
package com.braletor.store;

import android.content.Context;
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

import com.api.bb.BBNovel;
import com.api.bb.WMCategory;
import com.api.content.BookContentFetcherCollection;
import com.braletor.as.api.view.AlwaysMarqueeTextView;
import com.braletor.read.R;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.read.widget.NetworkErrorLayout;
import com.braletor.ui.BaseFragment;
import com.braletor.ui.XApp;
import com.braletor.ui.X_JJ3BookListActivity;
import com.braletor.widget.XMViewUtil;
import com.braletor.wr.widget.RecyclerViewItemDecoration;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class Tab2CategoryRankFragment extends BaseFragment {
    /**
     * setState handles only LOADING, LOADING_COMPLETED and LOADING_FAILED; any other value leaves
     * the views unchanged.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;

    private static final int NORMAL = 4;
    RefreshRecyclerView refreshRecyclerView;
    AlwaysMarqueeTextView pushInfoText;
    private  EmptyViewLayout mEmptyViewLayout;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;

    protected Context activity;
    private View contentView;
    private CommonTaleAdapter mAdapter;

    /**
     * Created in onCreate, so it exists before onCreateView and onActivityCreated use it; an index
     * in this list equals the adapter position.
     */
    private LinkedList<WMCategory> mListItems;


    /**
     * The pull-down, load-more and retry handlers set this before calling fetchData; the loading
     * path shown does not branch on it.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;

    //数据刷新偏移量
    private int mDataOffset = 0;


    /**
     * Lets callers set the offset directly; pull-down resets it to 0.
     */
    public void setDataOffset(int offset) {
        this.mDataOffset = offset;
    }

    public String getResString(int resid) {
        return XApp.getInstance().getResources().getString(resid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        mListItems = new LinkedList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once, and later calls reuse it after detaching it
        // from its old parent.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.base_rank_fragment_content, container, false);

            refreshRecyclerView = (RefreshRecyclerView) contentView.findViewById(R.id.recyclerView);
            // The push-info strip is hidden but still keeps its space, and its text is set below
            // anyway.
            contentView.findViewById(R.id.v_pushinfo).setVisibility(View.INVISIBLE);
            pushInfoText = (AlwaysMarqueeTextView) contentView.findViewById(R.id.txt_push_info);
            TextView txt_hint = (TextView) contentView.findViewById(R.id.txt_hint);

            XMViewUtil.setText(pushInfoText,
                    "排行榜每日更新一次.");
            XMViewUtil.setText(txt_hint, "提示：");


            mAdapter = new CommonTaleAdapter();
            refreshRecyclerView.real().addItemDecoration(
                    RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));
            // BOTH enables pull-down and load-more until loadCategories switches the mode to NONE.
            RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getContext()))
                    .setMode(RecyclerMode.BOTH)
                    .setOnBothRefreshListener(new OnBothRefreshListener() {
                        @Override
                        public void onPullDown() {
                            String lastUpdateTimeString = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);

                            mRefreshType = RefreshType.REFRESH;
                            // A pull-down marks a refresh and resets the offset before fetching.
                            mDataOffset = 0;
                            fetchData();
                        }

                        @Override
                        public void onLoadMore() {
                            mRefreshType = RefreshType.LOAD_MORE;
                            fetchData();
                        }
                    })
                    .setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(RecyclerView.ViewHolder vh, int position) {
                            // The click position indexes mListItems directly; the fixed value 9 is
                            // passed along with the category's id and title to build the book-list
                            // screen.
                            WMCategory it = mListItems.get(position);
                            startActivity(X_JJ3BookListActivity.Instance(XApp.getInstance(),
                                    9, it.categoryId, it.title));
                        }
                    })
                    .into(refreshRecyclerView, getContext());

            mEmptyViewLayout = (EmptyViewLayout)contentView.findViewById(R.id.empty_view);
            mLoadingLayout = (LoadingLayout)contentView.findViewById(R.id.pb_loading);
            mNetworkErrLayout = (NetworkErrorLayout) contentView.findViewById(R.id.networkTips);
            mNetworkErrLayout
                    .setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // The retry button on the network-error layout fetches again as a
                            // refresh.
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

    /**
     * Order matters: LOADING shows the spinner while the list is empty, and because loadCategories
     * runs synchronously, the completed state replaces it within the same call.
     */
    public void fetchData() {
        setState(LOADING);
        loadCategories();
    }


    /**
     * Shuffles the list in place using a Random seeded with the current time: each index i is
     * swapped with a position drawn from the whole list, and nothing happens when the draw equals
     * i. Example: for size 3, if i=0 draws 2, elements 0 and 2 swap.
     */
    private void rand(List<BBNovel> list) {
        Random random = new Random(System.currentTimeMillis());
        int size = list.size();
        for (int i = 0; i < list.size(); i++) {
            int pos = random.nextInt(size);
            if (pos == i) continue;
            BBNovel tmp = list.get(i);
            list.set(i, list.get(pos));
            list.set(pos, tmp);
        }

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetches only when the list is empty, so a reused cached view with loaded items does not
        // load again.
        if (mListItems.isEmpty()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            refreshRecyclerView.setVisibility(View.GONE);
            fetchData();//first loading
        }
    }

    /**
     * With an empty list, LOADING shows the spinner and hides the recycler. With items, the
     * recycler stays visible. LOADING_COMPLETED always hides the spinner and the error layout and
     * shows the recycler.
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
                // 数据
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

            // 断网
            case LOADING_FAILED:
                if (mListItems.size() == 0) {
                    mLoadingLayout.setVisibility(View.GONE);
                    refreshRecyclerView.setVisibility(View.GONE);
                    // After a failure, only pull-down stays enabled on the recycler, so the user
                    // can retry by pulling.
                    refreshRecyclerView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility(View.VISIBLE);
                } else {

                    mNetworkErrLayout.setVisibility(View.GONE);
                    refreshRecyclerView.setMode(RecyclerMode.TOP);

                }

                break;
        }
    }


    /**
     * Adds the returned categories to the end of mListItems without clearing it first. It then
     * refreshes the adapter and shows the list. Setting the mode to NONE turns off both pull-down
     * and load-more after the first load.
     */
    protected void loadCategories() {
        mListItems.addAll(BookContentFetcherCollection.getCategoryListByWebSiteType(7));
        mAdapter.notifyDataSetChanged();

        setState(LOADING_COMPLETED);
        refreshRecyclerView.onRefreshCompleted();
        mEmptyViewLayout.setVisibility(View.GONE);
        refreshRecyclerView.setVisibility(View.VISIBLE);
        refreshRecyclerView.setMode(RecyclerMode.NONE);

    }

    /**
     * Reads mListItems directly, so any change to that list must be followed by a notify call on
     * this adapter.
     */
    private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Uses the context stored in onCreate, which runs before onCreateView constructs this
         * adapter.
         */
        protected LayoutInflater inflater = LayoutInflater.from(activity);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            RecyclerView.ViewHolder vh = null;
            View v = null;
            // Only view type 1 gets a holder. The row is inflated without a parent, so full-width,
            // wrap-height layout params are set explicitly.
            if (type == 1) {
                v = inflater.inflate(R.layout.base_rank_info_item_layout, null);
                v.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                vh = new RankInfoViewHolder(v);

            }
            return vh;
        }

        @Override
        public int getItemViewType(int position) {

            // Every WMCategory entry maps to type 1, the row type built in onCreateViewHolder.
            if (mListItems.get(position) instanceof WMCategory) return 1;


            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

            // Binds only rank rows, passing the category at the same index in mListItems.
            if (viewHolder instanceof RankInfoViewHolder) {
                WMCategory rankItem = mListItems.get(i);
                RankInfoViewHolder holder = (RankInfoViewHolder) viewHolder;
                holder.setData(rankItem);

            }

        }

        @Override
        public int getItemCount() {

            return mListItems.size();
        }
    }




    /**
     * Holds one category row and keeps the bound WMCategory together with its title view.
     */
    private class RankInfoViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;

        WMCategory category;

        public RankInfoViewHolder(View itemView) {
            super(itemView);

            txtName = (TextView)itemView.findViewById(R.id.txt_name);

        }

        public void setData(WMCategory item) {
            this.category = item;
            XMViewUtil.setText(txtName, item.title);
        }

    }


    /**
     * Tells whether the last fetch came from a pull-down refresh or a load-more request.
     */
    public enum RefreshType {
        REFRESH, LOAD_MORE;
    }

}
