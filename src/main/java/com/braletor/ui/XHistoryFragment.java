/*
 * Shows one reading-history list that merges novel read records and tale records, newest first.
 * onCreateView inflates and caches the view once; onActivityCreated queries both tables on a
 * background thread, then on the UI thread fills mListData, sorts it, switches between the
 * loading, empty and list views, and attaches mAdapter. MAdapter picks a row layout from each
 * record's class, and the two holders open the matching screen on tap or delete a row from both
 * mListData and the database. handleMessage re-queries a record by key and moves it to the top.
 * mListData is the single list read and changed by the fragment, the adapter and both holders.
 */
package com.braletor.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.bb.IReaded;
import com.api.bb.XNovelReadRecord;
import com.api.content.BookContentFetcherCollection;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.utils.XMessage;
import com.braletor.app.XWNovelDetailActivity;
import com.braletor.bean.BBTaleRecord;
import com.braletor.read.R;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.widget.XMViewUtil;
import com.nalan.swipeitem.recyclerview.SwipeItemLayout;
import com.swipeitem.DividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

/**
 * @description 阅读历史界面，包含小说阅读历史和故事阅读历史
 */
public class XHistoryFragment extends BaseFragment {
    /**
     * Kept across view re-creation so the inflated tree and its child references are built only
     * once per fragment instance.
     */
    private View contentView;
    /**
     * Holds both record kinds through the IReaded interface; every adapter position indexes
     * straight into this list.
     */
    private List<IReaded> mListData = new ArrayList<IReaded>();
    /**
     * The adapter whose data is mListData and that the holders notify after deletions; it is
     * attached to the list only once data has loaded.
     */
    private MAdapter mAdapter = null;
    private EmptyViewLayout emptyViewLayout;
    private RecyclerView recyclerView;
    private LoadingLayout mLoadingLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Only the first call inflates; later calls return the same tree, so the loading state set
        // here is shown only on that first creation.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.x_common_local_deleteable_xlist_layout, container, false);
            emptyViewLayout = (EmptyViewLayout) contentView.findViewById(R.id.empty_view);
            mLoadingLayout = (LoadingLayout) contentView.findViewById(R.id.pb_loading);
            mAdapter = new MAdapter(XApp.getInstance().getApplicationContext());
            recyclerView = (RecyclerView) contentView.findViewById(R.id.recyle_view);
            // The application context is used for the layout manager, touch listener, adapter and
            // divider.
            recyclerView.setLayoutManager(new LinearLayoutManager(XApp.getInstance().getApplicationContext()));

            // Handles swipe gestures on SwipeItemLayout rows.
            recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(XApp.getInstance().getApplicationContext()));
            // A separate empty adapter instance fills the list until loading finishes and mAdapter
            // takes over.
            recyclerView.setAdapter(new MAdapter(XApp.getInstance().getApplicationContext()));
            recyclerView.addItemDecoration(new DividerItemDecoration(XApp.getInstance().getApplicationContext(), 1));

            // The list stays hidden and the progress view shows until the background query posts
            // its result.
            recyclerView.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);
        } else {
            // 缓存的contentView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个contentView已经有parent的错误。
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity is cast to BaseAppCompatActivity because loading needs its
        // runOnBackgroundThread helper; a missing or finishing activity skips loading entirely.
        final BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Filled off the UI thread and copied into mListData only on the UI thread, so the
                // adapter never sees a half-built list.
                final List<IReaded> records = new ArrayList<IReaded>();
                // Both queries share one try, so if the novel query throws, the tale query never
                // runs and the list may show only part of the history or none.
                try {
                    List<XNovelReadRecord> queryReadData = XApp.getInstance().getDBHelper().getReadedDao().queryForAll();
                    if (queryReadData != null) {
                        records.addAll(queryReadData);
                    }
                    List<BBTaleRecord> taleHistory = XApp.getInstance().getDBHelper().getTaleHistoryDao().queryForAll();
                    if (taleHistory != null) {
                        records.addAll(taleHistory);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Checked again after the queries because the fragment may have been detached
                // while they ran.
                final BaseAppCompatActivity currentActivity = (BaseAppCompatActivity) getActivity();
                if (currentActivity == null || currentActivity.isFinishing()) {
                    return;
                }
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is first made visible and the loader hidden, then the empty
                        // check below may hide the list again.
                        recyclerView.setVisibility(View.VISIBLE);
                        mLoadingLayout.setVisibility(View.GONE);
                        mListData.clear();
                        mListData.addAll(records);
                        if (mListData.isEmpty()) {
                            emptyViewLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            emptyViewLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }

                        try {
                            // Sorts newest first: for read times 100 and 200, compare(record100,
                            // record200) gives diff 100, returns 1, so record200 comes first.
                            // Mapping the long difference to its sign avoids truncating it to int.
                            Collections.sort(mListData, new Comparator<IReaded>() {
                                public int compare(IReaded arg0, IReaded arg1) {
                                    long diff = arg1.getReadTime() - arg0.getReadTime();
                                    return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        // Replaces the adapter set in onCreateView so rows now come from
                        // mListData.
                        recyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void handleMessage(XMessage xMessage) {
        // Code 273 carries a tale record id string; code 274 carries a novel book id string.
        if (xMessage.what == 273) {
            final BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            String id = (String) xMessage.obj;
            if (!TextUtils.isEmpty(id)) {
                try {
                    // Re-reads the record so the list holds its current stored state; only the
                    // first match is used.
                    List<BBTaleRecord> quereys = XApp.getInstance().getDBHelper().getTaleHistoryDao().queryForEq("id", id);
                    BBTaleRecord t = null;
                    if (quereys != null && !quereys.isEmpty()) {
                        t = quereys.get(0);
                    }
                    if (t != null) {
                        // remove(t) drops an existing entry only if one equals t under the record
                        // class's equals; otherwise t is simply added, and the same record could
                        // then appear twice.
                        mListData.remove(t);
                        mListData.add(0, t);
                        // A record arriving while the list is empty brings the list back into
                        // view.
                        if (emptyViewLayout.getVisibility() == View.VISIBLE) {
                            emptyViewLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs even when no record was found, refreshing the whole list either way.
                    mAdapter.notifyDataSetChanged();
                } catch (SQLException throwable) {
                    throwable.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (xMessage.what == 274) {

            // Unlike the 273 branch, this branch does not check the activity before querying.
            String bookNuique = (String) xMessage.obj;
            if (!TextUtils.isEmpty(bookNuique)) {
                try {
                    // Novel records are matched on the bookId column rather than id.
                    List<XNovelReadRecord> quereys = XApp.getInstance().getDBHelper().getReadedDao().queryForEq("bookId", bookNuique);
                    XNovelReadRecord t = null;
                    if (quereys != null && !quereys.isEmpty()) {
                        t = quereys.get(0);
                    }
                    if (t != null) {
                        mListData.remove(t);
                        mListData.add(0, t);
                        if (emptyViewLayout.getVisibility() == View.VISIBLE) {
                            emptyViewLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (SQLException throwable) {
                    throwable.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class MAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;

        public MAdapter(Context context) {
            mContext = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 pairs with NovelViewHolder and 1 with TaleViewHolder, matching
            // getItemViewType, so the casts in onBindViewHolder line up; any other type gets no
            // holder.
            if (viewType == 0) {// 小说类型
                View v = LayoutInflater.from(mContext).inflate(R.layout.xw_novel_history_item_layout, parent, false);
                return new NovelViewHolder(v);
            } else if (viewType == 1) {// 传播故事类型
                View v = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_history_item_layout, parent, false);
                return new TaleViewHolder(v);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            IReaded t = null;
            try {
                // An out-of-range position leaves t null and the row is left unbound.
                t = mListData.get(position);
            } catch (Exception e) {

            }
            if (t != null) {
                if (holder instanceof TaleViewHolder) {
                    TaleViewHolder tHolder = (TaleViewHolder) holder;
                    tHolder.setData((BBTaleRecord) t);
                } else if (holder instanceof NovelViewHolder) {
                    NovelViewHolder tHolder = (NovelViewHolder) holder;
                    // Only novel rows are forced visible on each bind.
                    holder.itemView.setVisibility(View.VISIBLE);
                    tHolder.setData((XNovelReadRecord) t);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count comes from the shared list, so every change to mListData needs a matching
            // notify call.
            return mListData.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The record's class decides the view type: XNovelReadRecord gives 0, BBTaleRecord
            // gives 1, anything else or a missing item gives -1.
            IReaded t = null;
            try {
                t = mListData.get(position);
            } catch (Exception e) {

            }
            if (t != null) {
                if (t instanceof XNovelReadRecord) {
                    return 0;
                } else if (t instanceof BBTaleRecord) {
                    return 1;
                }
            }
            return -1;
        }
    }

    private class TaleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * The record last bound by setData; the tap listener reads it at click time, so it always
         * opens the row's current record.
         */
        private BBTaleRecord mData;
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtDate;
        private FrescoImageView ivCover;

        public TaleViewHolder(View itemView) {
            super(itemView);
            // The tap target is the main child view, kept apart from the delete view.
            itemView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the tale reading screen for the bound record.
                    XHistoryFragment.this.startActivity(XWWorksReadActivity.Instance(XApp.getInstance().getApplicationContext(), mData));

                }
            });

            txtName = (TextView) itemView.findViewById(R.id.txt_name);

            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);

            txtDate = (TextView) itemView.findViewById(R.id.txt_date);

            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
            // The holder itself handles delete taps; onLongClick is never registered, so it does
            // not run.
            itemView.findViewById(R.id.delete).setOnClickListener(this);
        }

        /**
         * Called from onBindViewHolder each time a row is bound to a position.
         */
        public void setData(BBTaleRecord data) {
            mData = data;
            String coverUrl = mData.coverUrl;
            XMViewUtil.setCoverData(ivCover, mData.coverUrl, R.color.ft_pic_placeholde_color);
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.getAuthor());
            XMViewUtil.setText(txtDate, mData.publishDate);
        }


        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // 条目已被移除（如连续点击删除）时没有有效位置
            if (position < 0) {
                return;
            }
            // The row leaves the list first, then the database, and notifyItemRemoved uses the
            // same position so the removal animation matches the data.
            BBTaleRecord ls = (BBTaleRecord) mListData.remove(position);
            if (ls != null) {
                XApp.getInstance().getDBHelper().deleteTaleHistory(ls);
            }
            mAdapter.notifyItemRemoved(position);
            // Shows the empty view when the last row is deleted.
            if (mListData.isEmpty()) {
                emptyViewLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyViewLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onLongClick(View v) {

            // Returning false leaves long-press unconsumed.
            return false;
        }
    }

    private class NovelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * The record last bound; the tap listener passes it to the novel detail screen.
         */
        private XNovelReadRecord mData;
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtCategory;
        private TextView txtBrief;
        private FrescoImageView ivCover;

        public NovelViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the novel detail screen for the bound record.
                    XHistoryFragment.this.startActivity(XWNovelDetailActivity.Instance(XApp.getInstance().getApplicationContext(), mData));

                }
            });

            txtName = (TextView) itemView.findViewById(R.id.txt_name);

            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);

            txtCategory = (TextView) itemView.findViewById(R.id.txt_category);

            txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);

            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
            itemView.findViewById(R.id.delete).setOnClickListener(this);
        }

        public void setData(XNovelReadRecord data) {
            mData = data;
            XMViewUtil.setText(txtName, mData.name);
            XMViewUtil.setText(txtAuthor, mData.author);

            // The category label is looked up from the source type and category id, not stored on
            // the record.
            String name = BookContentFetcherCollection.getCategoryNameByCategoryId(mData.srcType, mData.categoryId);

            XMViewUtil.setText(txtCategory, name);
            XMViewUtil.setText(txtBrief, mData.brief);

            // Unlike tale rows, no placeholder color is given for the cover.
            XMViewUtil.setCoverData(ivCover, mData.cover);
        }


        @Override
        public void onClick(View v) {

            // Unlike the tale holder, removal runs inside a try, so a failed delete still falls
            // through to the empty-state update below.
            try {
                int position = getAdapterPosition();
                // A negative position means the row is no longer in the adapter, so nothing is
                // removed.
                if (position >= 0) {
                    XNovelReadRecord ls = (XNovelReadRecord) mListData.remove(position);
                    if (ls != null) {
                        XApp.getInstance().getDBHelper().deleteReadBookRecord(ls);
                    }
                    mAdapter.notifyItemRemoved(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when no row was removed, so the visibility always matches the current
            // list.
            if (mListData.isEmpty()) {
                emptyViewLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyViewLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onLongClick(View v) {

            // Returning false leaves long-press unconsumed.
            return false;
        }
    }
}
