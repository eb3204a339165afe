/*
 * Shows a paged list of RDSection records of one type, fetched from Bmob newest first, five at a
 * time, with each row showing a section's date and a grid of its books. Pull-down, load-more and
 * the network-error retry each set mRefreshType and then call fetchData, which updates the visible
 * layouts through setState and starts loadSections. The query callback loads each returned section
 * on a background thread, then passes the batch to showSections on the UI thread. showSections
 * merges the batch into mListItems according to mRefreshType, recomputes loadOffset and copies the
 * list into the adapter. loadSections reads both mRefreshType and loadOffset, so mRefreshType must
 * be set before fetchData is called.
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
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.api.bb.BBNovel;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.rank.RDSection;
import com.brimeto.base.rank.widget.BaseBookItemView;
import com.brimeto.base.rank.widget.SimpleBookItemView;
import com.brimeto.base.utils.DateFormatUtil;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.read.widget.NetworkErrorLayout;
import com.braletor.widget.FTGridView;
import com.braletor.widget.XMViewUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class X_SectionListActivity extends BaseAppCompatActivity {
    /**
     * setState switches only on LOADING, LOADING_COMPLETED and LOADING_FAILED; any other value
     * matches no case and leaves every view as it is.
     */
    private static final int NORMAL = 4;
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;

    /**
     * Decides how showSections merges a batch: REFRESH clears the held list and restarts paging at
     * zero, LOAD_MORE appends, and LOAD_PULL_MORE prepends and then reverts to LOAD_MORE.
     */
    public enum RefreshType {REFRESH, LOAD_MORE, LOAD_PULL_MORE}

    private LoadingLayout mLoadingLayout;
    private EmptyViewLayout mEmptyViewLayout;
    private NetworkErrorLayout mNetworkErrLayout;
    RefreshRecyclerView refreshRecyclerView;
    private SectionAdapter mAdapter;
    /**
     * Holds every section fetched so far, in display order; after each non-empty load the adapter
     * receives a copy of it, so the two lists are separate objects.
     */
    private List<RDSection> mListItems = new LinkedList<>();
    private String mType;
    /**
     * Starts as LOAD_MORE, so the first fetch from initView skips loadOffset rows, which is still
     * 0, giving the same query as a refresh.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    int loadOffset;
    Toolbar toolbar = null;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP reuses
     * an existing instance by finishing activities above it; the type string travels as "xw_type"
     * and becomes the query's "type" filter.
     */
    public static Intent Instance(Context context, String type) {
        Intent it = new Intent(context, X_SectionListActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("xw_type", type);
        return it;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_refresh_common_list_act);
        mType = getIntent().getStringExtra("xw_type");
        StatusBarCompat.compat(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // This title is replaced by the first section's title as soon as showSections receives a
        // non-empty batch.
        toolbar.setTitle(R.string.xw_hint_recommend);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                X_SectionListActivity.this.finish();
            }
        });
        initView();
    }

    private void initView() {
        refreshRecyclerView = (RefreshRecyclerView) findViewById(R.id.recyclerView);
        ArrayList items = new ArrayList();
        mAdapter = new SectionAdapter(this, items);
        // BOTH enables pull-down refresh and load-more; showSections and setState later switch to
        // TOP, which leaves only pull-down, when a page comes back short or a load fails.
        RecyclerViewManager.with(mAdapter, new LinearLayoutManager(this))
                .setMode(RecyclerMode.BOTH)
                .setOnBothRefreshListener(new OnBothRefreshListener() {
                    @Override
                    public void onPullDown() {
                        // Only pull-down and the network-error retry set REFRESH. onLoadMore
                        // sets LOAD_MORE.
                        mRefreshType = RefreshType.REFRESH;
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
                    public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                        // The position indexes mListItems directly; this matches the rows because
                        // the adapter is refilled with a full copy of mListItems after each
                        // non-empty load.
                        Object bookObj = mListItems.get(position);
                        if (bookObj instanceof BBNovel) {
                            startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), (BBNovel) bookObj));
                        }
                    }
                })
                .into(refreshRecyclerView, this);

        mEmptyViewLayout = (EmptyViewLayout) findViewById(R.id.empty_view);
        mLoadingLayout = (LoadingLayout) findViewById(R.id.pb_loading);
        mNetworkErrLayout = (NetworkErrorLayout) findViewById(R.id.networkTips);
        mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshType = RefreshType.REFRESH;
                fetchData();
            }
        });

        // A new instance starts with an empty list, so the first page is fetched at once with only
        // the loading spinner showing.
        if (mListItems.isEmpty()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            refreshRecyclerView.setVisibility(View.GONE);
            fetchData();
        }
    }

    public void fetchData() {
        // The layouts are switched before the asynchronous query starts, so the spinner or the
        // existing rows are already showing while it runs.
        setState(LOADING);
        loadSections();
    }

    /**
     * Which views show depends on whether any sections are held: with none, loading shows only the
     * spinner and a failure shows only the network-error layout; with some, the list stays on
     * screen.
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
            // In both branches the spinner and error layout are hidden and the list is shown, even
            // when it has no rows.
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
                    // A failure also switches to TOP mode, which turns load-more off until a later
                    // page of five restores BOTH in showSections.
                    refreshRecyclerView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility(View.VISIBLE);
                } else {
                    mNetworkErrLayout.setVisibility(View.GONE);
                    refreshRecyclerView.setMode(RecyclerMode.TOP);
                }
                break;
        }
    }


    protected void loadSections() {
        BmobQuery<RDSection> query = new BmobQuery<RDSection>();
        query.addWhereEqualTo("type", mType);
        // The "-" prefix sorts by date in descending order, so the newest sections come first and
        // the first row supplies the toolbar title after a refresh.
        query.order("-date");
        // Paging is offset-based: loadOffset always equals the number of sections already held, so
        // each load-more query skips what is on screen; a refresh starts at zero. After two full
        // pages of 5 it is 10.
        query.setSkip(mRefreshType == RefreshType.REFRESH ? 0 : loadOffset);
        // A page size of 5 matches the size >= 5 test in the callback, which decides whether
        // another page may exist.
        query.setLimit(5);
        query.findObjects(new FindListener<RDSection>() {
            @Override
            public void done(List<RDSection> object, BmobException e) {
                // A null list counts as a failure, whatever e holds; a non-null empty list goes to
                // showSections and takes its empty branch.
                if (object != null) {
                    final BaseAppCompatActivity activity = X_SectionListActivity.this;
                    if (activity == null || activity.isFinishing()) {
                        showSections(null, true);
                    } else {
                        // The background loop works on this copy rather than on the list the
                        // callback received.
                        final List<RDSection> finalBooks = new LinkedList<>(object);
                        // load section contents off the UI thread, then show them
                        activity.runOnBackgroundThread(new Runnable() {
                            @Override
                            public void run() {
                                for (RDSection section : finalBooks) {
                                    // Every section in the batch is loaded before any of them is
                                    // shown, and this runs off the UI thread.
                                    section.load();
                                }

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.dismissLoading();
                                        // hasMore is true only when a full page came back: a batch
                                        // of 5 keeps load-more on, while a batch of 3 switches to
                                        // TOP mode.
                                        showSections(finalBooks, finalBooks.size() >= 5);
                                    }
                                });
                            }
                        });
                    }
                } else {
                    setState(LOADING_FAILED);
                    // Ends the pull or load-more animation even on failure, so the list does not
                    // stay in its refreshing state.
                    refreshRecyclerView.onRefreshCompleted();
                }
            }
        });
    }

    protected void showSections(List<RDSection> sections, boolean hasMore) {
        // An empty batch leaves mListItems and loadOffset as they were; the empty view appears
        // only if nothing was held before, so an empty load-more keeps the existing rows.
        if (sections == null || sections.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            refreshRecyclerView.setVisibility(View.VISIBLE);
            setState(LOADING_COMPLETED);
            refreshRecyclerView.onRefreshCompleted();
            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
            return;
        }

        // Uses the title of the first section in this batch, which after a refresh is the newest
        // one.
        toolbar.setTitle(sections.get(0).title);

        if (hasMore) {
            refreshRecyclerView.setMode(RecyclerMode.BOTH);
        } else {
            refreshRecyclerView.setMode(RecyclerMode.TOP);
        }

        // Clearing before adding makes a refresh replace the rows instead of appending duplicates
        // after them.
        if (mRefreshType == RefreshType.REFRESH) {
            mListItems.clear();
            loadOffset = 0;
        }

        if (mRefreshType == RefreshType.LOAD_PULL_MORE) {
            mListItems.addAll(0, sections);
            mRefreshType = RefreshType.LOAD_MORE;
        } else {
            mListItems.addAll(sections);
        }
        // The next load-more skips exactly the rows already held: with 10 held, a page of 5 makes
        // it 15, while a refresh returning 5 sets it to 5.
        loadOffset = mListItems.size();

        // The adapter gets its own copy, so later changes to mListItems do not reach it until the
        // next updateData.
        List<RDSection> items = new ArrayList();
        items.addAll(mListItems);
        mAdapter.updateData(items);
        mAdapter.notifyDataSetChanged();

        setState(LOADING_COMPLETED);
        refreshRecyclerView.onRefreshCompleted();
        mEmptyViewLayout.setVisibility(View.GONE);
        refreshRecyclerView.setVisibility(View.VISIBLE);
    }

    class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The list is final and is only cleared and refilled, so the adapter always reads from the
         * same list object.
         */
        final List<Object> items;
        Context context;

        public SectionAdapter(Context context, List<RDSection> items) {
            this.context = context;
            this.items = new ArrayList<>(items);
        }

        /**
         * The contents are replaced in place and observers notified, so callers pass a complete
         * list rather than a delta.
         */
        public synchronized void updateData(List<RDSection> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == 0) {
                return InstanceSectionViewHolder(context, parent);
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            Object data = items.get(position);
            // Type 0 is the only type onCreateViewHolder builds a holder for.
            if (data instanceof RDSection) return 0;
            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SectionViewHolder) {
                RDSection section = (RDSection) items.get(position);
                ((SectionViewHolder) holder).setData(section);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public SectionViewHolder InstanceSectionViewHolder(Context context, ViewGroup parent) {
            SectionViewHolder holder;
            // The parent is passed so the row gets its layout params, and attachToRoot is false
            // because RecyclerView attaches the view itself.
            View view = LayoutInflater.from(context).inflate(R.layout.xw_wgt_section_item_layout, parent, false);
            holder = new SectionViewHolder(view);
            return holder;
        }

        public class SectionViewHolder extends RecyclerView.ViewHolder {
            private RDSection mData;
            TextView dateText;
            FTGridView bookGrid;

            public SectionViewHolder(View itemView) {
                super(itemView);
                dateText = (TextView) itemView.findViewById(R.id.txt_name);
                bookGrid = (FTGridView) itemView.findViewById(R.id.book_List);
            }

            /**
             * date is handed to Date(long), so it is read as milliseconds since the epoch; each
             * bind builds a new grid adapter from this section's books.
             */
            public void setData(RDSection mData) {
                this.mData = mData;
                XMViewUtil.setText(dateText, DateFormatUtil.CHINESE_SHORT.format(new Date(mData.date)));
                SectionContentAdapter adapter = new SectionContentAdapter(X_SectionListActivity.this.getApplicationContext(), this.mData);
                bookGrid.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Feeds one section's books to its grid; the book list is copied once at construction, so
     * later changes to section.bookList are not shown.
     */
    public class SectionContentAdapter extends BaseAdapter {
        private List<BaseBook> mDatas = new ArrayList<>();
        RDSection section;

        public SectionContentAdapter(Context context, RDSection section) {
            this.section = section;
            mDatas.clear();
            mDatas.addAll(this.section.bookList);
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public BaseBook getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view takes the parent's layout params and stores its holder as the tag; a
            // recycled view reuses that holder and only rebinds data.
            if (convertView == null) {
                SimpleBookItemView itemView = new SimpleBookItemView(XApp.getInstance());
                convertView = itemView;
                convertView.setLayoutParams(parent.getLayoutParams());
                convertView.setTag(new BookViewHolder(itemView));
            }
            BookViewHolder holder = (BookViewHolder) convertView.getTag();
            holder.setData(getItem(position));

            return convertView;
        }
    }

    /**
     * Wraps a single book view for the grid adapter, which uses it only to keep the view reachable
     * through the view's tag.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder {
        View bookItemView;

        public BookViewHolder(SimpleBookItemView simpleViewItem) {
            super(simpleViewItem);
            this.bookItemView = simpleViewItem;
        }

        public BookViewHolder(BaseBookItemView itemViewItem) {
            super(itemViewItem);
            this.bookItemView = itemViewItem;
        }

        public void setData(BaseBook book) {
            // The SimpleBookItemView check comes first, so a view that matches both types takes
            // that branch.
            if (bookItemView instanceof SimpleBookItemView) {
                ((SimpleBookItemView) bookItemView).setData(book);
            } else if (bookItemView instanceof BaseBookItemView) {
                ((BaseBookItemView) bookItemView).setData(book);
            }
        }
    }
}
