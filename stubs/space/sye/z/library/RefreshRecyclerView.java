// Stand-in for the RefreshRecyclerView library (space.sye.z.library), which no registry serves:
// a RecyclerView (real()) inside a SwipeRefreshLayout. Pulling the list down at its top calls
// the OnPullDownListener (modes TOP and BOTH); scrolling down to its end calls the
// OnLoadMoreListener (mode BOTH). Either stays busy, and is not called again, until
// onRefreshCompleted().
package space.sye.z.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import space.sye.z.library.listener.OnLoadMoreListener;
import space.sye.z.library.listener.OnPullDownListener;
import space.sye.z.library.manager.RecyclerMode;

public class RefreshRecyclerView extends SwipeRefreshLayout {
    private RecyclerView mRecyclerView;
    private RecyclerMode mMode = RecyclerMode.NONE;
    private OnPullDownListener mOnPullDownListener;
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mLoadingMore;

    public RefreshRecyclerView(Context context) {
        this(context, null);
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mOnPullDownListener != null) {
                    mOnPullDownListener.onPullDown();
                } else {
                    setRefreshing(false);
                }
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                    loadMore();
                }
            }
        });
        setMode(RecyclerMode.NONE);
    }

    /** The list itself. */
    public RecyclerView real() {
        return mRecyclerView;
    }

    public void setMode(RecyclerMode mode) {
        mMode = mode;
        setEnabled(mode == RecyclerMode.TOP || mode == RecyclerMode.BOTH);
        if (mode != RecyclerMode.BOTH) {
            mLoadingMore = false;
        }
    }

    public void setOnPullDownListener(OnPullDownListener listener) {
        mOnPullDownListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    /** Ends a pull-down refresh or a load-more, so the next one can start. */
    public void onRefreshCompleted() {
        setRefreshing(false);
        mLoadingMore = false;
    }

    /** Scrolls the list, not the frame around it: scrollTo(0, 0) brings the list back to its top. */
    @Override
    public void scrollTo(int x, int y) {
        if (mRecyclerView == null) {
            super.scrollTo(x, y);
        } else if (x == 0 && y == 0) {
            mRecyclerView.scrollToPosition(0);
        } else {
            mRecyclerView.scrollBy(x - mRecyclerView.computeHorizontalScrollOffset(),
                    y - mRecyclerView.computeVerticalScrollOffset());
        }
    }

    private void loadMore() {
        if (mMode != RecyclerMode.BOTH || mLoadingMore || isRefreshing() || mOnLoadMoreListener == null) {
            return;
        }
        mLoadingMore = true;
        mOnLoadMoreListener.onLoadMore();
    }
}
