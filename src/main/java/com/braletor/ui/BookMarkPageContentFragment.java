/*
 * Lists the bookmarks saved for one book, newest first, and lets the user open or delete each one.
 * The book is handed over through AppParamUtils under a hashCode-based key instead of inside the
 * arguments. onCreateView inflates the list once and keeps it for reuse. loadBookmarks queries the
 * bookmark DAO on a background thread and posts the result to the UI thread, where updateList
 * fills mListItems for ChapterAdapter. Each BookmarkViewHolder either opens the reader at its
 * bookmark and finishes the host activity, or removes the bookmark from both the list and the DAO.
 */
package com.braletor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.DateFormatUtil;
import com.braletor.base.model.BookMarkInfo;
import com.braletor.read.R;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.read.widget.NetworkErrorLayout;
import com.braletor.widget.XMViewUtil;
import com.braletor.wr.widget.RecyclerViewItemDecoration;
import com.nalan.swipeitem.recyclerview.SwipeItemLayout;
import com.swipeitem.DividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BookMarkPageContentFragment extends BaseFragment {
    /**
     * Host activity captured in onCreate; loadBookmarks casts it to BaseAppCompatActivity for its
     * thread helpers, so the fragment must be hosted by that type.
     */
    protected Context mActivity;
    RecyclerView mRecyclerView;
    private BBNovel mShelfBook;
    private LoadingLayout mLoadingLayout;
    private EmptyViewLayout mEmptyViewLayout;
    /**
     * Static, so every instance shares one value; each onCreate overwrites it, and bind reads it
     * when formatting dates.
     */
    private static String dateFormatString;
    /**
     * Backing list of ChapterAdapter; it is only changed on the UI thread, in updateList and in
     * the delete click.
     */
    private LinkedList<BookMarkInfo> mListItems;
    private ChapterAdapter mAdapter;
    public enum RefreshType {
        REFRESH,
        LOAD_MORE,
    }
    /**
     * Only REFRESH is ever assigned here, so updateList always replaces the list rather than
     * appending.
     */
    private RefreshType mRefreshType = RefreshType.REFRESH;
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int NORMAL = 4;
    private static final int LOADING_FAILED = 3;
    private NetworkErrorLayout mNetworkErrLayout;

    /**
     * The book does not travel in the fragment arguments. It is stored in AppParamUtils under a
     * key built from this instance's hashCode, which the arguments keep, and onCreate reads it
     * back under the same key, so both key strings must stay identical.
     */
    public static BookMarkPageContentFragment Instance(BBNovel shelfBook) {
        BookMarkPageContentFragment fragment = new BookMarkPageContentFragment();
        AppParamUtils.put("BookMarkPageContentFragment:Book:" + fragment.hashCode(), shelfBook);
        Bundle bundle = new Bundle();
        // Only the int key goes into the bundle, so the arguments never have to hold the book
        // object itself.
        bundle.putInt("paramsKey", fragment.hashCode());
        fragment.setArguments(bundle);
        return fragment;
    }

    public String getResString(int id) {
        return XApp.getInstance().getResources().getString(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormatString = XApp.getInstance().getResources().getString(R.string.ft_date_format);
        mActivity = getActivity();
        mListItems = new LinkedList<BookMarkInfo>();
        // Arguments must be present, which holds for fragments built through Instance.
        int paramsKey = getArguments().getInt("paramsKey");
        mShelfBook = (BBNovel) AppParamUtils.pull("BookMarkPageContentFragment:Book:" + paramsKey);
        // Stored again so that an instance recreated by the system finds it too.
        AppParamUtils.put("BookMarkPageContentFragment:Book:" + paramsKey, mShelfBook);
    }


    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view outlives onDestroyView; when it is reused, it is first detached from
        // its old parent, because a view can have only one parent at a time.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.x_common_local_deleteable_xlist_layout, container, false);
            mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recyle_view);

            mLoadingLayout = (LoadingLayout) contentView.findViewById(R.id.pb_loading);
            mEmptyViewLayout = (EmptyViewLayout) contentView.findViewById(R.id.empty_view);
            mAdapter = new ChapterAdapter();
            mRecyclerView.addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));
            LinearLayoutManager layoutManager = new LinearLayoutManager(XApp.getInstance().getApplicationContext());
            mRecyclerView.setLayoutManager(layoutManager);
            // Lets list rows be swiped; the delete button inside each row is wired in
            // BookmarkViewHolder.
            RecyclerView.OnItemTouchListener mItemTouchListener = new SwipeItemLayout.OnSwipeItemTouchListener(XApp.getInstance().getApplicationContext());
            mRecyclerView.addOnItemTouchListener(mItemTouchListener);
            mRecyclerView.setAdapter(mAdapter);
            RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(XApp.getInstance().getApplicationContext(), 1);
            mRecyclerView.addItemDecoration(itemDecoration);
            // The list stays hidden behind the loading layout until updateList reveals it.
            mRecyclerView.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);
            fetchData();
        } else {
            ViewGroup p = (ViewGroup) contentView.getParent();
            if (p != null) {
                p.removeView(contentView);
            }
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /***
     * 获取新数据
     */
    public void fetchData() {
        loadBookmarks();
    }


    private void updateView(List<BookMarkInfo> bookmarks) {
        updateList(bookmarks);
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reloads only when nothing has been loaded yet, so rows already present are not fetched
        // again.
        if (mListItems.isEmpty()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            fetchData();
        }

    }

    /***
     * 加载本地书签
     */
    protected void loadBookmarks() {
        ((BaseAppCompatActivity) mActivity).runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // If the query or the sort throws, this list stays empty or unsorted, and the UI
                // still receives it, so an empty list is shown instead of the spinner.
                final List<BookMarkInfo> bookmarks = new ArrayList<>();
                try {
                    BaseBook.createBaseBook(mShelfBook);
                    Map<String, Object> condition = new HashMap<>();
                    // Selects only the rows whose bookId field equals this book's id.
                    condition.put("bookId", mShelfBook.getId());
                    try {
                        bookmarks.addAll(XApp.getInstance().getDBHelper().getBookmarkDao().queryForFieldValues(condition));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //排序
                    Collections.sort(bookmarks, new Comparator<BookMarkInfo>() {
                        @Override
                        public int compare(BookMarkInfo o1, BookMarkInfo o2) {
                            if (o1.getTime() > o2.getTime()) {
                                return -1;
                            } else if (o1.getTime() < o2.getTime()) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((BaseAppCompatActivity) mActivity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseAppCompatActivity) mActivity).dismissLoading();
                        updateView(bookmarks);
                    }
                });
            }
        });
    }

    /**
     * 更新列表
     *
     * @param bookmarks
     */
    protected void updateList(final List<BookMarkInfo> bookmarks) {
        // With REFRESH, the old rows are dropped first; with LOAD_MORE, the new rows would be
        // appended after them.
        if (mRefreshType == RefreshType.REFRESH) {
            mListItems.clear();
        }
        mListItems.addAll(bookmarks);
        mAdapter.notifyDataSetChanged();
        // The empty view is hidden even when no bookmarks exist.
        mEmptyViewLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * 配置适配器
     */
    private class ChapterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater mInflater;

        ChapterAdapter() {
            mInflater = LayoutInflater.from(mActivity);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder holder = null;
            // Type 1 is what getItemViewType returns for a BookMarkInfo entry.
            if (viewType == 1) {
                // Inflated with no parent, so the layout params are set by hand on the next lines.
                view = mInflater.inflate(R.layout.ft_book_mark_list_item, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(params);
                holder = new BookmarkViewHolder(view);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // instanceof is false only for a null entry, which is the case that yields -1.
            if (mListItems.get(position) instanceof BookMarkInfo) {
                return 1;
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof BookmarkViewHolder) {
                BookmarkViewHolder h = (BookmarkViewHolder) holder;
                h.bind(mListItems.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    /**
     * 书签ViewHolder，三个子View(内容、章节标题和时间)
     * Bookmark
     */
    private class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView mContentView;
        TextView mChapterTitleView;
        TextView mDateView;
        private BookMarkInfo mData;

        public BookmarkViewHolder(View itemView) {
            super(itemView);
            // Opens the reader at the bookmark last bound to this holder, then finishes the host
            // activity if it is still running.
            itemView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(
                            XWNovelReadActivity.InstanceForBookmark(
                                    XApp.getInstance().getApplicationContext(),
                                    mShelfBook,
                                    mData)
                    );
                    Activity contextActivity = BookMarkPageContentFragment.this.getActivity();
                    if (contextActivity != null && !contextActivity.isFinishing()) {
                        contextActivity.finish();
                    }
                }
            });
            mContentView = (TextView) itemView.findViewById(R.id.mark_content);
            mChapterTitleView = (TextView) itemView.findViewById(R.id.mark_chapter_title);
            mDateView = (TextView) itemView.findViewById(R.id.mark_date);
            // The delete button is handled by this holder's own onClick.
            itemView.findViewById(R.id.delete).setOnClickListener(this);
        }

        void bind(BookMarkInfo bookmarkInfo) {
            mData = bookmarkInfo;
            String firstLine = bookmarkInfo.getFirstLine();
            // Only the first line of the bookmarked text is stored, so "..." is appended to show
            // that it continues.
            mContentView.setText(firstLine + "...");
            XMViewUtil.setText(mChapterTitleView, bookmarkInfo.getChapterName());
            mDateView.setText(DateFormatUtil.formatDate(bookmarkInfo.getTime(), dateFormatString));
        }

        @Override
        public void onClick(View v) {

            // Removes by object and refreshes the list first, then deletes from the DAO on the UI
            // thread. A SQLException is only printed, so the row stays gone from the list even if
            // it remains in the database.
            mListItems.remove(mData);
            mAdapter.notifyDataSetChanged();

            try {
                XApp.getInstance().getDBHelper().getBookmarkDao().delete(mData);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View v) {

            // No listener is registered with this method here; returning false means a long press
            // would not be consumed.
            return false;
        }
    }
}
