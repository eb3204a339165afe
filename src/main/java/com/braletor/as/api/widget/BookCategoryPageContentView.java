/*
 * A tab page that lists a book's chapter directory, with volume headings and a cached or
 * not-downloaded state per chapter. The constructor inflates the list through a weakly held
 * activity. instantiateItem loads the directory once on a background thread from the primary
 * cache. The result is posted to the main thread, which shows any error as a toast and calls
 * updateView. updateView counts the chapters that are not volumes, fills the adapter and jumps to
 * the chapter the reader is on. Tapping a chapter opens the reader at it, and
 * handleMessageOnMainThread redraws rows when given messages arrive.
 */
package com.braletor.as.api.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.exception.DirectoryNotFoundException;
import com.api.exception.UIException;
import com.brimeto.base.activity.IActivity;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.view.TabIndicateContentView;
import com.braletor.app.util.ToastUtil;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWNovelReadActivity;
import com.braletor.widget.XMViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 顶部标签:小说目录
 */
public class BookCategoryPageContentView extends TabIndicateContentView {

    private LinearLayout mRootView;
    private ListView mListView;
    private List<Chapter> mChapterList = new ArrayList<>();
    private TextView mTxtInfo;

    private CategoryAdapter mAdapter;

    private boolean mIsIniting = false;
    /**
     * The activity is held weakly, and every use checks for null or finishing first.
     */
    private WeakReference<Activity> mWROwnActivity;
    private BBNovel mShelfBook;

    /**
     * The chapter the reader is on. It positions the list after loading and is found by equals.
     */
    private Chapter mReaderChapter;

    public BookCategoryPageContentView(Activity ownActivity, BBNovel book, Chapter readerChapter) {
        mShelfBook = book;
        mWROwnActivity = new WeakReference<>(ownActivity);
        mReaderChapter = readerChapter;
        // If the activity is already gone, initView returns early and the views and adapter stay
        // null, so getRootView returns null.
        initView();
    }

    private void initView() {
        final Activity ownActivity = mWROwnActivity.get();
        if (ownActivity == null || ownActivity.isFinishing()) {
            return;
        }

        mRootView = (LinearLayout) ownActivity.getLayoutInflater().inflate(R.layout.ft_read_chapter_content_view, null);
        mListView = (ListView) mRootView.findViewById(R.id.content_view);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Activity ownActivity = mWROwnActivity.get();
                if (ownActivity == null || ownActivity.isFinishing()) {
                    return;
                }
                Chapter chapter = mChapterList.get(i);
                // Volume rows are headings only, so tapping one does nothing.
                if (!chapter.isVolume()) {
                    Intent intent = XWNovelReadActivity.InstanceForDirectory(ownActivity.getApplicationContext(), mShelfBook, chapter);
                    ownActivity.startActivity(intent);
                }
            }
        });

        mTxtInfo = (TextView) mRootView.findViewById(R.id.txt_info);
        mAdapter = new CategoryAdapter();
        mListView.setAdapter(mAdapter);
    }

    private void notifyListView() {
        // The selected position is reapplied after the refresh so redrawing rows does not move the
        // selection.
        int index = mListView.getSelectedItemPosition();
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(index);
    }

    @Override
    public void handleMessageOnMainThread(Message msg) {
        switch (msg.what) {
            // Codes 265 and 266 only redraw rows. Each bind re-queries the cache state, so the
            // labels update.
            case 265: {
                if (mShelfBook != null) {
                    notifyListView();
                }
                break;
            }
            case 266: {
                if (mShelfBook != null) {
                    notifyListView();
                }
                break;
            }
            case 267: {
                if (mShelfBook != null) {
                    // msg.obj must be a String array with a book id first. Messages for other
                    // books are ignored.
                    String values[] = (String[]) msg.obj;
                    if (values[0] != null) {
                        if (mShelfBook != null) {
                            if (mShelfBook.getId() != null && mShelfBook.getId().equals(values[0])) {
                                notifyListView();
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void instantiateItem() {
        // The flag stays true after the first call, so loading is tried at most once. This holds
        // even when the activity was finishing or is not an IActivity, in which case nothing
        // loads.
        if (!mIsIniting) {
            mIsIniting = true;
            // 该页获取目录
            final Activity activity = mWROwnActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (activity instanceof IActivity) {
                ((IActivity) activity).showLoading(activity.getApplicationContext().getResources().getString(R.string.ft_hint_get_dir));

                // Only an IActivity host gets the loading dialog and the fetch; other hosts never
                // load the directory.
                runOnBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        final List<Chapter> list = new ArrayList<Chapter>();
                        String errorMsg = null;
                        try {
                            List<Chapter> chapters;
                            BaseBook book = BaseBook.createBaseBook(mShelfBook);
                            // The directory is read synchronously from the primary cache on the
                            // worker thread. If the book has no fetcher, the list stays empty and
                            // no message is shown.
                            if (BookContentFetcherCollection.getContentFetcher(book) != null) {
                                chapters = BookContentFetcherCollection.getContentFetcher(book).getDirectoryFromPrimaryCacheSync(book);
                            } else {
                                chapters = null;
                            }
                            if (chapters != null) {
                                list.addAll(chapters);
                            }
                        } catch (UIException e) {
                            e.printStackTrace();
                            errorMsg = e.getMessage();
                        } catch (DirectoryNotFoundException e) {
                            e.printStackTrace();
                            errorMsg = e.getMessage();
                        }
                        final String finalErrorMsg = errorMsg;
                        postOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ((IActivity) activity).dismissLoading();
                                // The loading dialog is dismissed before any error toast.
                                // updateView dismisses it again on success.
                                if (!TextUtils.isEmpty(finalErrorMsg)) {
                                    ToastUtil.showToast(finalErrorMsg);
                                }
                                // An empty result leaves the list and the count label unchanged.
                                if (list != null && !list.isEmpty())
                                    updateView(list);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    @Override
    public void onDestroy() {
        stopThreads();
    }

    @Override
    public void destroyItem() {
    }

    private void setCategoryListData(List<Chapter> data) {
        // The scroll position is kept by default. It is overridden by the reader's chapter index
        // plus header rows; for example, index 40 with 1 header selects 41.
        int currentPosition = mListView.getFirstVisiblePosition();
        mChapterList.clear();
        mChapterList.addAll(data);
        mAdapter.notifyDataSetChanged();
        // mIsIniting is already true whenever this runs from updateView, so each load jumps to the
        // reader's chapter if the list contains it.
        if (mIsIniting && mReaderChapter != null && mChapterList.contains(mReaderChapter)) {
            int headerCount = mListView.getHeaderViewsCount();
            int index = mChapterList.indexOf(mReaderChapter);
            currentPosition = index + headerCount;
        }
        mListView.setSelection(currentPosition);
    }

    /**
     * 显示目录并更新章节数(不含卷)
     *
     * @param data
     */
    private void updateView(List<Chapter> data) {
        // Volumes are subtracted from the total. For example, 120 entries with 5 volumes give
        // "共115章".
        int chapterCount = data.size();
        for (Chapter chapter : data) {
            if (chapter.isVolume()) {
                chapterCount--;
            }
        }
        // The count text is written, but the label stays hidden.
        mTxtInfo.setVisibility(View.GONE);
        XMViewUtil.setText(mTxtInfo, "共" + chapterCount + "章");
        setCategoryListData(data);
        Activity activity = mWROwnActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity instanceof IActivity) {
            ((IActivity) activity).dismissLoading();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mChapterList.size();
        }

        @Override
        public Chapter getItem(int position) {
            return mChapterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated with the application context and no parent. The holder is kept
                // in the tag for reuse.
                convertView = LayoutInflater.from(XApp.getInstance()).inflate(R.layout.ft_book_index_item_layout, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            Chapter item = getItem(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.setData(item);
            return convertView;
        }

        private class ViewHolder {
            TextView stateView;
            View readingIndicator;
            TextView chapterTitle;
            TextView volumeTitle;

            public ViewHolder(View view) {
                volumeTitle = (TextView) view.findViewById(R.id.txt_volume_title);
                chapterTitle = (TextView) view.findViewById(R.id.txt_chapter_title);
                readingIndicator = view.findViewById(R.id.v_reading_indicator);
                stateView = (TextView) view.findViewById(R.id.txt_state);
            }

            public void setData(Chapter bean) {
                // All four views are set on every bind, because recycled rows switch between
                // volume and chapter layouts.
                if (bean.isVolume()) {
                    volumeTitle.setVisibility(View.VISIBLE);
                    XMViewUtil.setText(volumeTitle, bean.getName());
                    readingIndicator.setVisibility(View.GONE);
                    stateView.setVisibility(View.GONE);
                    chapterTitle.setVisibility(View.GONE);
                } else {
                    volumeTitle.setVisibility(View.GONE);
                    chapterTitle.setVisibility(View.VISIBLE);
                    XMViewUtil.setText(chapterTitle, bean.getName());
                    stateView.setVisibility(View.VISIBLE);
                    readingIndicator.setVisibility(View.GONE);
                    // Cache state is checked on each bind on the main thread, building a BaseBook
                    // for every row.
                    boolean isCached = BookContentFetcherCollection.hasCached(BaseBook.createBaseBook(mShelfBook), bean.getId());
                    String value = isCached ? "已缓存" : "未下载";
                    XMViewUtil.setText(stateView, value);
                }

            }
        }
    }

}
