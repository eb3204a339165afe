// Stand-in for the RefreshRecyclerView library (space.sye.z.library), which no registry serves:
// collects an adapter, a layout manager, a mode and listeners, and into() puts them on a
// RefreshRecyclerView. The adapter is wrapped in a RefreshRecyclerViewAdapter, which reports
// item clicks with the position in the caller's adapter.
package space.sye.z.library.manager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.listener.OnLoadMoreListener;
import space.sye.z.library.listener.OnPullDownListener;

public class RefreshRecyclerAdapterManager {
    private final RecyclerView.Adapter mAdapter;
    private final RecyclerView.LayoutManager mLayoutManager;
    private RecyclerMode mMode = RecyclerMode.NONE;
    private OnPullDownListener mOnPullDownListener;
    private OnLoadMoreListener mOnLoadMoreListener;
    private RefreshRecyclerViewAdapter.OnItemClickListener mOnItemClickListener;
    private RefreshRecyclerView mRecyclerView;

    public RefreshRecyclerAdapterManager(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        mAdapter = adapter;
        mLayoutManager = layoutManager;
    }

    public RefreshRecyclerAdapterManager setMode(RecyclerMode mode) {
        mMode = mode;
        return this;
    }

    public RefreshRecyclerAdapterManager setOnBothRefreshListener(OnBothRefreshListener listener) {
        mOnPullDownListener = listener;
        mOnLoadMoreListener = listener;
        return this;
    }

    public RefreshRecyclerAdapterManager setOnPullDownListener(OnPullDownListener listener) {
        mOnPullDownListener = listener;
        return this;
    }

    public RefreshRecyclerAdapterManager setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
        return this;
    }

    public RefreshRecyclerAdapterManager setOnItemClickListener(RefreshRecyclerViewAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    /**
     * Listeners given here replace those already on the view; a listener not given here leaves
     * the view's own in place.
     */
    public RefreshRecyclerAdapterManager into(RefreshRecyclerView view, Context context) {
        mRecyclerView = view;
        RefreshRecyclerViewAdapter wrapper = new RefreshRecyclerViewAdapter(mAdapter);
        wrapper.setOnItemClickListener(mOnItemClickListener);
        view.real().setLayoutManager(mLayoutManager);
        view.real().setAdapter(wrapper);
        if (mOnPullDownListener != null) {
            view.setOnPullDownListener(mOnPullDownListener);
        }
        if (mOnLoadMoreListener != null) {
            view.setOnLoadMoreListener(mOnLoadMoreListener);
        }
        view.setMode(mMode);
        return this;
    }

    public RefreshRecyclerView getRecyclerView() {
        return mRecyclerView;
    }
}
