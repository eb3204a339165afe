/*
 * Shows a book's chapter directory in a pull-to-refresh list. Instance hands the book and chapter
 * over through AppParamUtils, and onCreate reads them back. onActivityCreated starts fetchData
 * when the list is empty; loadDirectory runs fetchDirectory on a background thread, then on the UI
 * thread either updateView and showChapters fill mListItems or showError runs. mRefreshType, set
 * by pull-down, load-more and retry, decides whether new chapters replace or extend mListItems.
 * The adapter renders mListItems directly. Tapping a non-volume row opens the reader and finishes
 * the host activity.
 */
package com.braletor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.brimeto.base.activity.BaseAppCompatActivity;
import com.brimeto.base.rank.BaseBook;
import com.braletor.app.util.ToastUtil;
import com.braletor.read.R;
import com.braletor.read.widget.EmptyViewLayout;
import com.braletor.read.widget.LoadingLayout;
import com.braletor.read.widget.NetworkErrorLayout;
import com.braletor.widget.XMViewUtil;
import com.braletor.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class BookCategoryPageContentFragment extends BaseFragment{
    /**
     * View states handled by setState; NORMAL leaves every view as it is.
     */
    private static final int LOADING = 0x01;
    private static final int LOADING_COMPLETED = 0x02;
    private static final int LOADING_FAILED = 0x03;
    private static final int NORMAL = 0x04;
    private Chapter mReaderChapter;
    /**
     * Backing list for the adapter, the click handler and setState's checks. It is only changed in
     * UI-thread callbacks; the background fetch fills a separate list.
     */
    private LinkedList<Chapter> mListItems;
    private ChapterAdapter mAdapter;
    private View contentView;
    private TextView mTxtInfo;
    private BBNovel mShelfBook;
    private Handler mHandler;
    protected Context context;
    private LoadingLayout mLoadingLayout;
    private EmptyViewLayout mEmptyViewLayout;
    private NetworkErrorLayout mNetworkErrLayout;
    /**
     * Starts as LOAD_MORE, so the first fetch appends to the empty list and shows no refresh
     * toast.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    RefreshRecyclerView recyclerView;

    public static BookCategoryPageContentFragment Instance(BBNovel book, Chapter readerChapter){
        BookCategoryPageContentFragment fragment=new BookCategoryPageContentFragment();
        // The book and chapter travel through AppParamUtils, keyed by this instance's hashCode,
        // instead of through fragment arguments. The key is kept in the arguments, so a fragment
        // the system recreates finds them too.
        AppParamUtils.put("BookCategoryPageContentFragment:Book:"+fragment.hashCode(), book);
        AppParamUtils.put("BookCategoryPageContentFragment:Chapter:"+fragment.hashCode(), readerChapter);
        Bundle bundle = new Bundle();
        bundle.putInt("paramsKey", fragment.hashCode());
        fragment.setArguments(bundle);
        return  fragment;
    }

    public String getResString(int resId){
        return  XApp.getInstance().getResources().getString(resId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Created here so that onActivityCreated and setState can check its size before any data
        // arrives.
        mListItems = new LinkedList<>();
        // pull removes the entry, so the values are stored again for an instance the system
        // recreates.
        int paramsKey = getArguments().getInt("paramsKey");
        mShelfBook=(BBNovel) AppParamUtils.pull("BookCategoryPageContentFragment:Book:"+paramsKey);
        mReaderChapter=(Chapter) AppParamUtils.pull("BookCategoryPageContentFragment:Chapter:"+paramsKey);
        AppParamUtils.put("BookCategoryPageContentFragment:Book:"+paramsKey, mShelfBook);
        AppParamUtils.put("BookCategoryPageContentFragment:Chapter:"+paramsKey, mReaderChapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept across view recreation. Later calls detach it from
        // its old parent first, since a view can have only one parent.
        if(null == contentView){
            contentView = inflater.inflate(R.layout.ft_book_category_content_layout, container, false);
            recyclerView = (RefreshRecyclerView) contentView.findViewById(R.id.recyclerView);
            contentView.findViewById(R.id.ad_container).setVisibility(View.GONE);
            mTxtInfo = (TextView) contentView.findViewById(R.id.txt_info);
            mAdapter = new ChapterAdapter();
            recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));
            // Mode BOTH turns on both the pull-down and the load-more callbacks below.
            RecyclerViewManager.with(mAdapter,new LinearLayoutManager(getContext()))
                    .setMode(RecyclerMode.BOTH)
                    .setOnBothRefreshListener(new OnBothRefreshListener() {
                        @Override
                        public void onPullDown() {
                            // REFRESH makes showChapters clear the list before adding results.
                            mRefreshType = RefreshType.REFRESH;
                            BaseBook book=BaseBook.createBaseBook(mShelfBook);
                            try {
                                // Clears the fetcher's cache directory for the book before
                                // fetching again; a failure here is only logged and the fetch
                                // still runs.
                                BookContentFetcherCollection.getContentFetcher(book).clearCacheDir(book);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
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
                                    // Positions index mListItems directly. Volume rows are
                                    // ignored. A chapter opens the reader, and the host activity
                                    // is finished so this screen leaves the back stack.
                                    Object obj = mListItems.get(position);
                                    if (obj instanceof Chapter) {
                                        Chapter ch = (Chapter) obj;
                                        if (!ch.isVolume()) {
                                            startActivity(XWNovelReadActivity.InstanceForDirectory(XApp.getInstance(), mShelfBook, ch));
                                            Activity activity = getActivity();
                                            if (null != activity) {
                                                activity.finish();
                                            }
                                        }
                                    }
                                }
                            }).into(recyclerView,getContext());
            mEmptyViewLayout = (EmptyViewLayout) contentView.findViewById(R.id.empty_view);
            mLoadingLayout = (LoadingLayout) contentView.findViewById(R.id.pb_loading);
            mNetworkErrLayout = (NetworkErrorLayout) contentView.findViewById(R.id.networkTips);
            mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Retry from the network error view behaves like a pull-down, replacing the
                    // list.
                    mRefreshType = RefreshType.REFRESH;
                    fetchData();
                }
            });
        }else{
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
     * Shared entry point for the first load, pull-down, load-more and retry. mRefreshType must be
     * set before the call.
     */
    public void fetchData() {
        setState(LOADING);
        loadDirectory();
    }

    private void updateView(List<Chapter> chapters) {
        // Volume rows are headers, not chapters, so they are subtracted: 12 rows including 2
        // volumes show a count of 10.
        int totalNum =chapters.size();
        for (Chapter ch:chapters) {
            if(ch.isVolume()){
                totalNum--;
            }
        }
        mTxtInfo.setVisibility(View.VISIBLE);
        XMViewUtil.setText(mTxtInfo, "共" + totalNum + "章");
        showChapters(chapters);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Because the view and mListItems survive view recreation, returning to this fragment with
        // data already loaded does not fetch again.
        if(mListItems.isEmpty()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            fetchData();
        }
    }
    
    public void setState(int state){

        switch (state){
            case LOADING:
                // The full-screen loading view appears only when there is nothing to show;
                // otherwise the list stays visible while the fetch runs.
                if (mListItems.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                }else{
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
                    // Both failure branches set the list mode to TOP, replacing the BOTH mode set
                    // in onCreateView.
                    recyclerView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility(View.VISIBLE);
                } else {
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setMode(RecyclerMode.TOP);
                }
                break;
            case NORMAL:

                break;
        }

    }

    /**
     * The directory is fetched on a background thread and applied on the UI thread. context must
     * be a BaseAppCompatActivity, because every call here casts it. With no book there is nothing
     * to fetch, so a toast is shown and the loading state ends as failed.
     */
    protected void loadDirectory(){
        if(null==mShelfBook){
            ((BaseAppCompatActivity) context).dismissLoading();
            ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.ft_app_fatal_err));
            setState(LOADING_FAILED);
            return;
        }
        ((BaseAppCompatActivity)context).runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // A fresh list per fetch, so the background thread never touches mListItems.
                final List<Chapter> chapters=new ArrayList<Chapter>();
                final String err=fetchDirectory(chapters);
                ((BaseAppCompatActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update if the activity is closing.
                        if(((BaseAppCompatActivity)context).isFinishing()){
                            return;
                        }
                        ((BaseAppCompatActivity)context).dismissLoading();
                        // Any non-empty err is a failure. A null err is success, even with no
                        // chapters.
                        if(!TextUtils.isEmpty(err)){
                            ToastUtil.showToast(getActivity(),err);
                            showError(err);
                        }else{
                            updateView(chapters);
                        }
                    }
                });
            }
        });



    }

    /**
     * Fills the given list and returns null on success. On UIException or
     * DirectoryNotFoundException it returns the exception's message; on any other exception it
     * returns the default text. If the caught exception has no message, err becomes null and the
     * caller treats the result as an empty success.
     */
    private String fetchDirectory(List<Chapter> chapters) {
        String err = "获取资讯出错！";
        try {
            BaseBook book=BaseBook.createBaseBook(mShelfBook);
            List<Chapter> ls = BookContentFetcherCollection.getContentFetcher(book).getDirectoryFromPrimaryCacheSync(book);
            // A null directory leaves the list empty, which the caller shows as the empty view.
            if(null != ls){
                chapters.addAll(ls);
            }
            err = null;
        }catch (UIException e){
            e.printStackTrace();
            err = e.getMessage();
        }catch (DirectoryNotFoundException e){
            e.printStackTrace();
            err = e.getMessage();
        }catch (Exception exp){
        }
        return err;
    }

    /**
     * With 5 rows shown and 3 fetched, LOAD_MORE leaves 8 rows and REFRESH leaves 3. A REFRESH
     * that returns nothing clears the list and ends on the empty view.
     */
    protected void showChapters(final List<Chapter> chapters) {
        if(RefreshType.REFRESH == mRefreshType){
            //清空数据
            mListItems.clear();
        }
        if (chapters != null && !chapters.isEmpty()) {
            if(RefreshType.REFRESH == mRefreshType){
                ToastUtil.showToast("刷新成功！");
            }
            mListItems.addAll(chapters);
            mAdapter.notifyDataSetChanged();
            setState(LOADING_COMPLETED);
			recyclerView.onRefreshCompleted();
			mEmptyViewLayout.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			recyclerView.setMode(RecyclerMode.TOP);
        } else{
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
			// Checked after any clear above, so an empty load-more keeps the existing rows
			// visible.
			if (mListItems.isEmpty()) {
				recyclerView.setVisibility(View.GONE);
				mEmptyViewLayout.setVisibility(View.VISIBLE);
			} else {
				mEmptyViewLayout.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			}
			recyclerView.setMode(RecyclerMode.TOP);
			mAdapter.notifyDataSetChanged();
		}
    }
    
    /**
     * With no rows, the network error view offers a retry. With rows present, they stay visible,
     * and only a REFRESH also ends the pull-down indicator.
     */
    protected void showError(String err) {
		if (mListItems.isEmpty()) {
			mNetworkErrLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
			mEmptyViewLayout.setVisibility(View.GONE);
		} else {
			mNetworkErrLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.GONE);
			mEmptyViewLayout.setVisibility(View.GONE);
			
			recyclerView.setVisibility(View.VISIBLE);
			if(RefreshType.LOAD_MORE == mRefreshType){
			    setState(LOADING_FAILED);
			    mAdapter.notifyDataSetChanged();
			}else{
			    mAdapter.notifyDataSetChanged();
			    setState(LOADING_FAILED);
	            recyclerView.onRefreshCompleted();
			}
		}
	}

    public enum RefreshType{
        REFRESH, LOAD_MORE,
    }

    /**
     * Reverses the current order of mListItems in place and redraws; calling it twice restores the
     * original order.
     */
    public void doRefresh(boolean orderByAsc){
        Collections.reverse(mListItems);
        mAdapter.notifyDataSetChanged();
    }

    private class ChapterViewHolder extends RecyclerView.ViewHolder{
        private Chapter mData;

        TextView volumeTitleView;

        TextView chapterTitleView;

        View readingIndicatorView;

        TextView stateTextView;

        public ChapterViewHolder(View itemView) {
            super(itemView);
            volumeTitleView = (TextView) itemView.findViewById(R.id.txt_volume_title);
            chapterTitleView = (TextView) itemView
                    .findViewById(R.id.txt_chapter_title);
            readingIndicatorView = itemView
                    .findViewById(R.id.v_reading_indicator);
            stateTextView = (TextView) itemView.findViewById(R.id.txt_state);
        }

        /**
         * A single item layout serves both row kinds; volumes show only their title, while
         * chapters show a title and a cache state.
         */
        public void setData(Chapter chapter) {
            mData = chapter;
            if (chapter.isVolume()) {
                volumeTitleView.setVisibility(View.VISIBLE);
                XMViewUtil.setText(volumeTitleView, chapter.getName());

                readingIndicatorView.setVisibility(View.GONE);
                stateTextView.setVisibility(View.GONE);
                chapterTitleView.setVisibility(View.GONE);
            } else {
                volumeTitleView.setVisibility(View.GONE);
                chapterTitleView.setVisibility(View.VISIBLE);
                XMViewUtil.setText(chapterTitleView, chapter.getName());
                stateTextView.setVisibility(View.VISIBLE);
                boolean cached = false;
                readingIndicatorView.setVisibility(View.GONE);
                // The cache check runs on every bind. Without a book, the row gets the not-cached
                // label.
                if (null != mShelfBook) {
                    cached = BookContentFetcherCollection.hasCached(
                            BaseBook.createBaseBook(mShelfBook), chapter.getId());
                }
                XMViewUtil.setText(stateTextView, cached ? "已缓存" : "未下载");
            }
        }
    }

    private class ChapterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;
        ChapterAdapter(){
            inflater = LayoutInflater.from(context);
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType returns 1 for every Chapter element, and this branch handles that
            // type.
            if(viewType==1){
                // Inflated without a parent, so full-width LayoutParams are set explicitly.
                View view = inflater.inflate(R.layout.ft_book_index_item_layout, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);
                return new ChapterViewHolder(view);
            }


            return null;
        }

        /**
         * Replaces the whole list in one step and redraws it.
         */
        public synchronized void updateData(List<Chapter> data) {

			mListItems.clear();
			mListItems.addAll(data);
			notifyDataSetChanged();
		}

        @Override
        public int getItemViewType(int position) {
            Object obj = mListItems.get(position);
            if(obj instanceof Chapter){
                return 1;
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof ChapterViewHolder){
                ((ChapterViewHolder)holder).setData(mListItems.get(position));
            }
        }


        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

}
