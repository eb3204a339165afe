/*
 * Lists the user's favourite BBTale records from the local database in a RecyclerView with
 * swipeable rows. The inflated view is built once and reused across onCreateView calls.
 * onActivityCreated queries all favourites through the activity's runOnBackgroundThread. Back on
 * the UI thread it replaces mListData, switches between the empty view and the list, sorts
 * newest-read first and attaches mAdapter. handleMessage keeps the list current for message 272 by
 * moving a tale to the top or removing it by id. The adapter, the loader, handleMessage and the
 * rows' delete buttons all share mListData, and each change is followed by an adapter notification
 * and an empty-view update.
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
import com.braletor.bean.BBTale;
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

public class XFavTaleFragment extends BaseFragment {
    public XFavTaleFragment() {
    }


    private RecyclerView recyclerView;


    /**
     * Typed as IReaded so the adapter can render both BBTale and XNovelReadRecord rows; only
     * BBTale entries are loaded here.
     */
    private List<IReaded> mListData = new ArrayList<>();


    /**
     * The adapter that the loader attaches and that every list change notifies.
     */
    private MAdapter mAdapter = null;

    private EmptyViewLayout emptyViewLayout;

    private LoadingLayout mLoadingLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private View contentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The view is built once per fragment instance; later calls reuse it together with its
        // adapter and loaded data.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.x_common_local_deleteable_xlist_layout, container, false);
            this.emptyViewLayout = (EmptyViewLayout) contentView.findViewById(R.id.empty_view);
            mLoadingLayout = (LoadingLayout) contentView.findViewById(R.id.pb_loading);

            mAdapter = new MAdapter(XApp.getInstance().getApplicationContext());
            recyclerView = (RecyclerView) contentView.findViewById(R.id.recyle_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(XApp.getInstance().getApplicationContext()));
            recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(XApp.getInstance().getApplicationContext()));
            recyclerView.setAdapter(new MAdapter(XApp.getInstance().getApplicationContext()));
            recyclerView.addItemDecoration(new DividerItemDecoration(XApp.getInstance().getApplicationContext(), 1));

            // Starts with the loading layout shown and the list hidden until the background load
            // finishes.
            recyclerView.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);

        } else {
            // A reused view may still be attached to the previous container, and a view can have
            // only one parent, so it is detached before being returned.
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

        // Cast to BaseAppCompatActivity for its runOnBackgroundThread; a missing or finishing
        // activity skips the load.
        BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // A failed query leaves favTales empty, so the UI still leaves the loading state
                // and shows the empty view.
                final List<BBTale> favTales = new ArrayList<>();
                try {
                    List<BBTale> tales = XApp.getInstance().getDBHelper().getFavTaleDao().queryForAll();
                    if (tales != null) {
                        favTales.addAll(tales);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Looked up again because the fragment may have detached, or the activity started
                // finishing, while the query ran.
                BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();

                if (activity == null || activity.isFinishing()) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setVisibility(View.VISIBLE);
                        mLoadingLayout.setVisibility(View.GONE);
                        // The list is replaced, not appended to, so repeated loads never duplicate
                        // rows.
                        mListData.clear();
                        mListData.addAll(favTales);

                        if (mListData.isEmpty()) {
                            emptyViewLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            emptyViewLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }

                        try {
                            // Sorts by getReadTime, newest first. With read times 100 and 200, rhs
                            // minus lhs is 100, the comparator returns 1, and the item read at 200
                            // comes first. Mapping the sign to 1 or -1 avoids narrowing a long
                            // difference to int.
                            Collections.sort(mListData, new Comparator<IReaded>() {
                                @Override
                                public int compare(IReaded lhs, IReaded rhs) {

                                    long value = rhs.getReadTime() - lhs.getReadTime();

                                    if (value > 0) {
                                        return 1;
                                    } else if (value < 0) {
                                        return -1;
                                    }

                                    return 0;
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Attaching mAdapter here replaces whatever adapter the list had, then
                        // refreshes it with the sorted data.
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
    public void handleMessage(XMessage msg) {

        // Only messages whose what is 272 are handled; obj must be the tale id as a String, and
        // arg1 selects the action.
        if (msg.what == 272) {

            BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            String paramData = (String) msg.obj;

            if (TextUtils.isEmpty(paramData)) {
                return;
            }

            try {

                // Looks up the favourites table by its "id" column; the first match, if any, is
                // used.
                List<BBTale> list = XApp.getInstance().getDBHelper().getFavTaleDao().queryForEq("id", paramData);

                BBTale tale = null;

                if (list != null && !list.isEmpty()) {
                    tale = list.get(0);
                }

                // When the tale is still a favourite and arg1 is 1, it moves to the top; removing
                // it first keeps it from appearing twice.
                if (tale != null && msg.arg1 == 1) {
                    mListData.remove(tale);
                    mListData.add(0, tale);
                } else {
                    // Otherwise a BBTale carrying only the id is passed to remove, so whether a
                    // row matches depends on how BBTale defines equals. This branch also runs when
                    // the tale is found but arg1 is not 1.
                    tale = new BBTale();
                    tale.id = paramData;
                    mListData.remove(tale);
                }

                // The whole list is refreshed because positions may have shifted; the empty view
                // and the list follow the new size.
                mAdapter.notifyDataSetChanged();
                emptyViewLayout.setVisibility(mListData.isEmpty() ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(mListData.isEmpty() ? View.GONE : View.VISIBLE);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Inner class that reads the fragment's mListData directly, so every change to that list must
     * be followed by a notify call.
     */
    private class MAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context mContext;


        public MAdapter(Context context) {
            mContext = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Type 0 inflates the novel row and type 1 the tale row, matching getItemViewType.
            if (viewType == 0) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.xw_novel_history_item_layout, parent, false);
                return new NovelViewHolder(view);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_history_item_layout, parent, false);
                return new TaleViewHolder(view);
            }

            return null;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            IReaded data = null;

            try {
                // A position outside the list leaves data null, and nothing is bound.
                data = mListData.get(position);
            } catch (Exception ex) {

            }

            if (data != null) {
                // The cast follows the holder type, which getItemViewType chose from the item's
                // class.
                if (holder instanceof TaleViewHolder) {
                    ((TaleViewHolder) holder).setData((BBTale) data);
                } else if (holder instanceof NovelViewHolder) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    ((NovelViewHolder) holder).setData((XNovelReadRecord) data);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mListData.size();
        }

        @Override
        public int getItemViewType(int position) {
            IReaded data = null;
            try {
                data = mListData.get(position);
            } catch (Exception ex) {

            }

            if (data != null) {

                // The row type comes from the item's runtime class: 0 for XNovelReadRecord, 1 for
                // BBTale.
                if (data instanceof XNovelReadRecord) {
                    return 0;
                } else if (data instanceof BBTale) {
                    return 1;
                }
            }

            return -1;
        }

    }


    /**
     * Row for an XNovelReadRecord; tapping the main area opens its detail screen, and the delete
     * view removes it from the list and from the read records.
     */
    private class NovelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView txtName;

        private TextView txtAuthor;

        private TextView txtBrief;

        private TextView txtCategory;

        private FrescoImageView ivCover;

        private XNovelReadRecord mData;

        public NovelViewHolder(View itemView) {
            super(itemView);

            // mData is read at click time, so the tap opens whichever record was last bound to
            // this recycled holder.
            itemView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    XFavTaleFragment.this.startActivity(XWNovelDetailActivity.Instance(XApp.getInstance().getApplicationContext(), mData));
                }
            });

            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtBrief = (TextView) itemView.findViewById(R.id.txt_brief);
            txtCategory = (TextView) itemView.findViewById(R.id.txt_category);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
            itemView.findViewById(R.id.delete).setOnClickListener(this);
        }

        public void setData(XNovelReadRecord data) {
            mData = data;


            XMViewUtil.setText(txtName, data.name);
            XMViewUtil.setText(txtAuthor, data.author);

            // The category label is resolved from the record's source type and category id.
            String categoryName = BookContentFetcherCollection.getCategoryNameByCategoryId(data.srcType, data.categoryId);

            XMViewUtil.setText(txtCategory, categoryName);

            XMViewUtil.setText(txtBrief, data.brief);

            XMViewUtil.setCoverData(ivCover, data.cover, R.color.ft_pic_placeholde_color);

        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition returns NO_POSITION while the holder is being removed or before
            // layout catches up, so such taps are ignored.
            int delPosition = this.getAdapterPosition();
            if (delPosition == RecyclerView.NO_POSITION) {
                return;
            }

            // The same position is used to remove from the list and to notify the adapter, keeping
            // the two in step; between them the record is passed to deleteReadBookRecord.
            XNovelReadRecord record = (XNovelReadRecord) mListData.remove(delPosition);
            if (record != null) {
                XApp.getInstance().getDBHelper().deleteReadBookRecord(record);
            }
            mAdapter.notifyItemRemoved(delPosition);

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
            return false;
        }
    }

    /**
     * Row for a favourite BBTale; tapping opens XWWorksReadActivity for it, and the delete view
     * removes it from favourites.
     */
    private class TaleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView txtName;

        private TextView txtAuthor;

        private TextView txtDate;

        private FrescoImageView ivCover;

        private BBTale mData;


        public TaleViewHolder(View itemView) {
            super(itemView);

            itemView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // As in the novel row, mData is read at click time, so the last bound tale is
                    // opened.
                    XFavTaleFragment.this.startActivity(XWWorksReadActivity.Instance(XApp.getInstance().getApplicationContext(), mData));
                }
            });

            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtAuthor = (TextView) itemView.findViewById(R.id.txt_author);
            txtDate = (TextView) itemView.findViewById(R.id.txt_date);
            ivCover = (FrescoImageView) itemView.findViewById(R.id.iv_cover);
            itemView.findViewById(R.id.delete).setOnClickListener(this);
        }

        public void setData(BBTale data) {
            mData = data;

            String url = mData.coverUrl;

            XMViewUtil.setCoverData(ivCover, data.coverUrl, R.color.ft_pic_placeholde_color);

            XMViewUtil.setText(txtName, data.title);
            XMViewUtil.setText(txtAuthor, data.getAuthor());
            XMViewUtil.setText(txtDate, data.publishDate);
        }

        @Override
        public void onClick(View v) {

            int delPosition = this.getAdapterPosition();
            if (delPosition == RecyclerView.NO_POSITION) {
                return;
            }

            // Removed from mListData at the adapter position, passed to deleteFavTale, and then
            // the adapter is told which row went.
            BBTale tale = (BBTale) mListData.remove(delPosition);
            if (tale != null) {
                XApp.getInstance().getDBHelper().deleteFavTale(tale);
            }
            mAdapter.notifyItemRemoved(delPosition);


            // An emptied list swaps the RecyclerView for the empty view.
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
            return false;
        }
    }
}
