package com.braletor.wr;

import com.braletor.read.widget.NetworkErrorLayout;

import java.lang.ref.WeakReference;

/**
 * Retry listener for a NetworkErrorLayout that holds its callback (a fragment) weakly, so the view
 * does not keep a closed fragment alive. The retry reaches the callback only while it is still
 * usable (isOk()).
 */
public class NetworkErrorLayoutOnRefreshListener implements NetworkErrorLayout.OnRefreshListener {

    public interface OnNetErrorRefreshCallback {
        void onRefresh();

        /**
         * @return true while the callback can still handle events
         */
        boolean isOk();
    }

    private final WeakReference<OnNetErrorRefreshCallback> mCallbackRef;

    public NetworkErrorLayoutOnRefreshListener(OnNetErrorRefreshCallback callback) {
        mCallbackRef = new WeakReference<OnNetErrorRefreshCallback>(callback);
    }

    @Override
    public void onRefresh() {
        OnNetErrorRefreshCallback callback = mCallbackRef.get();
        if (callback != null && callback.isOk()) {
            callback.onRefresh();
        }
    }
}
