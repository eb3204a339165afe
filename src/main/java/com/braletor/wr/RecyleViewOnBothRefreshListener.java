package com.braletor.wr;

import java.lang.ref.WeakReference;

import space.sye.z.library.listener.OnBothRefreshListener;

/**
 * Pull-down and load-more listener for a RefreshRecyclerView that holds its callback (a fragment)
 * weakly, so the list does not keep a closed fragment alive. Events reach the callback only while
 * it is still usable (isOk()).
 */
public class RecyleViewOnBothRefreshListener implements OnBothRefreshListener {

    public interface RefreshRecyclerViewBothRefreshCallBack {
        void onPullDown();

        void onLoadMore();

        /**
         * @return true while the callback can still handle events
         */
        boolean isOk();
    }

    private final WeakReference<RefreshRecyclerViewBothRefreshCallBack> mCallbackRef;

    public RecyleViewOnBothRefreshListener(RefreshRecyclerViewBothRefreshCallBack callback) {
        mCallbackRef = new WeakReference<RefreshRecyclerViewBothRefreshCallBack>(callback);
    }

    @Override
    public void onPullDown() {
        RefreshRecyclerViewBothRefreshCallBack callback = mCallbackRef.get();
        if (callback != null && callback.isOk()) {
            callback.onPullDown();
        }
    }

    @Override
    public void onLoadMore() {
        RefreshRecyclerViewBothRefreshCallBack callback = mCallbackRef.get();
        if (callback != null && callback.isOk()) {
            callback.onLoadMore();
        }
    }
}
