package com.braletor.wr;

import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;

/**
 * Item click listener for a RefreshRecyclerView that holds its callback (a fragment) weakly, so
 * the list does not keep a closed fragment alive. Clicks reach the callback only while it is still
 * usable (isOk()).
 */
public class RefreshRecyclerViewOnItemClickListener implements RefreshRecyclerViewAdapter.OnItemClickListener {

    public interface RefreshRecyclerViewAdapterOnItemClickListenerCallBack {
        void onItemClick(RecyclerView.ViewHolder holder, int position);

        /**
         * @return true while the callback can still handle events
         */
        boolean isOk();
    }

    private final WeakReference<RefreshRecyclerViewAdapterOnItemClickListenerCallBack> mCallbackRef;

    public RefreshRecyclerViewOnItemClickListener(RefreshRecyclerViewAdapterOnItemClickListenerCallBack callback) {
        mCallbackRef = new WeakReference<RefreshRecyclerViewAdapterOnItemClickListenerCallBack>(callback);
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, int position) {
        RefreshRecyclerViewAdapterOnItemClickListenerCallBack callback = mCallbackRef.get();
        if (callback != null && callback.isOk()) {
            callback.onItemClick(holder, position);
        }
    }
}
