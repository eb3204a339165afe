/*
 * Lists the tales published under an author name passed in the intent, fetched from a Bmob query
 * in pages of five and shown in a pull-to-refresh list. onCreate and onNewIntent read the name and
 * call fetchData, which sets the loading state and starts loadTales; the query callback hands
 * results to showTales and failures to showError. mListItems is shared by the adapter, the click
 * listener and the load methods, and mDataOffset is reset to its size after every result so the
 * next page skips rows already shown. mRefreshType decides whether a page replaces or extends the
 * list.
 */
package com.braletor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.app.util.ToastUtil;
import com.braletor.bean.BBTale;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.read.widget.NetworkErrorLayout;
import com.braletor.widget.XMViewUtil;
import com.braletor.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class X_AuthorTaleListActivity extends BaseAppCompatActivity {



    /**
     * Author whose tales are listed; it comes from the "author_name" extra, is replaced in
     * onNewIntent and is the equality filter on the "author" column in loadTales.
     */
    private String authorName;

    /**
     * The author travels under the "author_name" key that onCreate and onNewIntent read back;
     * onNewIntent handles the case where an existing instance receives this intent.
     */
    public static Intent Instance(Context context, String authorName) {
        Intent intent = new Intent(context, X_AuthorTaleListActivity.class);
        intent.putExtra("author_name", authorName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    RefreshRecyclerView recyclerView;

    /**
     * State codes understood by setState; each picks which of the list, loading and error layouts
     * is visible.
     */
    private static final int LOADING = 0X01;
    private static final int LOADING_COMPLETED = 0X02;
    private static final int LOADING_FAILED = 0X03;
    private static final int NORMAL = 0X04;

    private EmptyViewLayout mEmptyViewLayout;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;
    /**
     * Rows behind the adapter in display order; adapter positions and click positions index
     * straight into it, and it holds BBTale or BBNovel objects.
     */
    private LinkedList<Object> mListItems;

    private CommonTaleAdapter mAdapter;
    /**
     * In showTales, REFRESH clears the list before adding a page and LOAD_MORE appends to it; the
     * initial LOAD_MORE simply appends the first page to the empty list.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    /**
     * Number of rows the next query skips. showTales and showError set it back to
     * mListItems.size(), and pull-down and onNewIntent reset it to 0.
     */
    private int mDataOffset = 0;
    public void setDataOffset(int offset) {
        mDataOffset = offset;
    }

    /**
     * Strings are looked up through the application's resources rather than this activity's.
     */
    public String getResString(int id)
    {
        return XApp.getInstance().getResources().getString(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_author_tale_list_act);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        authorName = getIntent().getStringExtra("author_name");
        getSupportActionBar().setTitle(authorName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarCompat.compat(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                X_AuthorTaleListActivity.this.finish();
            }
        });

        // The list must exist before initView registers the adapter, which reads its size.
        mListItems = new LinkedList<Object>();
        initView();

        // The full-screen loading layout stands in for the list until the first result arrives.
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        fetchData();
    }

    private void initView()
    {
        recyclerView = (RefreshRecyclerView) findViewById(R.id.recyle_view);
        mAdapter = new CommonTaleAdapter();
        recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDefault());
        // The manager wires the adapter, a vertical layout manager, BOTH mode (pull-down and
        // load-more) and the listeners into recyclerView.
        RecyclerViewManager
                .with(mAdapter, new LinearLayoutManager(getApplicationContext()))
                .setMode(RecyclerMode.BOTH)
                .setOnBothRefreshListener(new OnBothRefreshListener() {
                    @Override
                    public void onPullDown() {
                        // Pull-down starts over from row 0; the old rows stay visible until
                        // showTales clears them when the new page arrives.
                        mRefreshType = RefreshType.REFRESH;
                        setDataOffset(0);
                        fetchData();
                    }

                    @Override
                    public void onLoadMore() {
                        // Load-more keeps the current offset, so the query skips the rows already
                        // shown.
                        mRefreshType = RefreshType.LOAD_MORE;
                        fetchData();
                    }
                })
                .setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder vh, int position) {
                        // The click position indexes mListItems directly. A BBNovel opens the
                        // novel detail screen, a BBTale opens the reader, and any other object is
                        // ignored.
                        Object dataObj = mListItems.get(position);
                        if (dataObj instanceof BBNovel) {
                            startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), (BBNovel) dataObj));
                        } else if (dataObj instanceof BBTale) {
                            startActivity(XWWorksReadActivity.Instance(getApplicationContext(), (BBTale) dataObj));
                        }
                    }
                })
                .into(this.recyclerView, getApplicationContext());

        mEmptyViewLayout = (EmptyViewLayout) findViewById(R.id.empty_view);
        mLoadingLayout = (LoadingLayout)findViewById(R.id.pb_loading);
        mNetworkErrLayout = (NetworkErrorLayout) findViewById(R.id.networkTips);

        mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The error layout is only shown while the list is empty, and there showError has
                // set mDataOffset to 0, so this retry fetches the first page.
                mRefreshType = RefreshType.REFRESH;
                fetchData();
            }
        });
    }

    /**
     * Row holder for a BBTale showing its title, author, publish date and cover.
     */
    private class TaleViewHolder extends RecyclerView.ViewHolder
    {
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtDate;
        private FrescoImageView ivCover;

        private BBTale mData;
        public TaleViewHolder(View itemView)
        {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtDate = (TextView) itemView.findViewById(R.id.txt_date);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        }

        public void setData(BBTale mData)
        {
            this.mData = mData;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.getAuthor());
            XMViewUtil.setText(txtDate, mData.publishDate);
            // The cover shows the placeholder color while the image is missing or loading.
            XMViewUtil.setCoverData(ivCover, mData.coverUrl, R.color.ft_pic_placeholde_color);
        }
    }


    /**
     * Row holder for a BBNovel showing its title, author, category, brief and cover.
     */
    private class NoveViewHolder extends RecyclerView.ViewHolder
    {
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtCategory;
        private TextView txtBrief;
        private FrescoImageView ivCover;

        private BBNovel mData;

        public NoveViewHolder(View itemView)
        {
            super(itemView);
              txtName = (TextView) itemView.findViewById(R.id.txt_name);
              txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
            txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
        }

        public void setData(BBNovel mData)
        {
            this.mData = mData;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.author);
            // The category name is resolved from the novel's source type and category id, not
            // stored on the novel.
            String categoryName = BookContentFetcherCollection.getCategoryNameByCategoryId(mData.getSrcType(), mData.categoryId);
            XMViewUtil.setText(txtCategory, categoryName);
            XMViewUtil.setText(txtBrief, mData.brief);
            XMViewUtil.setCoverData(ivCover, mData.getCover(), R.color.ft_pic_placeholde_color);
        }
    }


    /**
     * Adapter that picks one of two row layouts by the class of each item in mListItems.
     */
    private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        protected LayoutInflater inflater = null;
        CommonTaleAdapter()
        {
            inflater = LayoutInflater.from(getApplicationContext());
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // View type 0 gives a tale row and any other value gives a novel row, matching
            // getItemViewType.
            if (viewType == 0)
            {
                // The row is inflated without a parent, so full-width, wrap-content layout params
                // are set by hand.
                View view = inflater.inflate(R.layout.xw_common_tales_item_layout, null);
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                return new TaleViewHolder(view);
            }
            else
            {
                View view = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                return new NoveViewHolder(view);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Any item that is not a BBTale gets type 1 and is later cast to BBNovel, so the list
            // must hold only these two classes.
            if (mListItems.get(position) instanceof BBTale)
            {
                return 0;
            }
            else
            {
                return 1;
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
             // The holder class was chosen from the item's view type, so the cast below matches
             // the item at this position.
             if (holder instanceof TaleViewHolder)
             {
                 TaleViewHolder taleViewHolder = (TaleViewHolder) holder;
                 taleViewHolder.setData((BBTale) mListItems.get(position));
             }
             else
             {
                 NoveViewHolder taleViewHolder = (NoveViewHolder) holder;
                 taleViewHolder.setData((BBNovel) mListItems.get(position));
             }
        }

        @Override
        public int getItemCount()
        {
            return mListItems.size();
        }
    }

    /**
     * Every load passes through here: the state is set to LOADING first, then the query starts.
     */
    public void fetchData() {
        setState(LOADING);
        loadTales();
    }

     /**
      * Visibility depends on whether rows are already shown, so an existing list stays on screen
      * during a reload and after a failure. LOADING_FAILED also switches to TOP mode, which turns
      * off load-more.
      */
     public void setState(final int state) {
        switch (state) {
            case LOADING:
                // The full-screen loading layout appears only when there is nothing to show.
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
                // Both branches show the list; when it is empty, showTales is what brings up the
                // empty view.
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
        }
    }


        protected void loadTales()
        {
            // The query matches rows whose "author" equals authorName, skips mDataOffset rows and
            // takes at most 5. NETWORK_ELSE_CACHE falls back to cached results when the network
            // request fails.
            final BmobQuery<BBTale> query = new BmobQuery<BBTale>();
            new ArrayList<BBTale>();
            query.addWhereEqualTo("author", authorName);
            query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
            query.setSkip(getDataOffset());
            query.setLimit(5);
            query.findObjects(new FindListener<BBTale>() {

                @Override
                public void done(List<BBTale> listItems, BmobException e) {
                    // Results that arrive after the activity starts finishing are dropped, so no
                    // views are touched once it is closing.
                    if (!isFinishing()) {
                        dismissLoading();
                        if (e == null) {
                            if (listItems != null) {
                                // A full page of 5 means more may exist. For example, 5 rows gives
                                // hasMore true and BOTH mode, while 3 rows gives TOP mode with no
                                // load-more. A null list without an exception is treated as a
                                // server error.
                                showTales(listItems, listItems.size() >= 5);
                            } else {
                                String msg = getResString(R.string.txt_server_error);
                                showError(msg);
                            }
                        } else {
                            String msg = getResString(R.string.txt_server_error);
                            showError(msg);
                        }
                    }
                }

            });
        }


    /**
     * 展示数据到ui上
     */
        protected void showTales(List<BBTale> listItems, boolean hasMore)
        {
            // Only a non-empty page changes the rows; REFRESH clears them first.
            if (listItems != null && !listItems.isEmpty()) {
                if (mRefreshType == RefreshType.REFRESH) {
                    mListItems.clear();
                }
                mListItems.addAll(listItems);
                // Example: a first page of 5 gives an offset of 5, and a load-more returning 3
                // gives 8, so the next query skips 8. After a refresh the list was cleared, so the
                // offset equals the page size.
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
                // With an empty page, the rows already shown are kept and a no-more-data toast is
                // shown. The empty view appears only if there are no rows at all.
                mDataOffset = mListItems.size();
                mNetworkErrLayout.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                ToastUtil.showToast(getApplicationContext(),
                        getResources().getString(R.string.hint_no_more_data));
                setState(LOADING_COMPLETED);
                recyclerView.onRefreshCompleted();
                if (mListItems.isEmpty()) {
                    mEmptyViewLayout.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();
            }

            // onNewIntent sets this flag so the first successful result for a new author scrolls
            // to the top; showError leaves the flag set for the next success.
            if(scrollTopFlag){
                scrollTopFlag = false;
                recyclerView.scrollTo(0,0);
            }
        }

        /**
         * 展示错误信息
         */
    protected void showError(String message) {

        // Setting the offset to the list size makes the next attempt continue after the rows
        // already shown; an empty list gives 0.
        mDataOffset = mListItems.size();
        // With no rows, the full-screen error layout with its retry button replaces the list.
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

            // Either way the existing rows stay visible, and LOADING_FAILED sets TOP mode, so
            // load-more stays off until a later full page sets BOTH again.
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

    /**
     * 获取偏移位置
     */
    protected int getDataOffset() {
        // Read by loadTales as the query's skip count.
        return mDataOffset;
    }

    /**
     * Set when onNewIntent switches author; showTales consumes it.
     */
    private boolean scrollTopFlag = false;
    /**
     * Reuses this screen for another author. The intent is stored so that getIntent returns the
     * new one, the rows are cleared, loading is shown, the title is updated and fetching restarts
     * at offset 0. Because the list is already empty, the first page fills it whichever
     * mRefreshType is set.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        mListItems.clear();
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        authorName = getIntent().getStringExtra("author_name");
        scrollTopFlag = true;
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(authorName);

        setDataOffset(0);
        fetchData();
    }

    public enum RefreshType {
        REFRESH, LOAD_MORE
    }
}
