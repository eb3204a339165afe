package space.sye.z.library.listener;

/**
 * Stand-in for the RefreshRecyclerView library (space.sye.z.library), which no registry serves:
 * one listener for both ends of the list, pull-down (onPullDown) and load-more (onLoadMore).
 */
public interface OnBothRefreshListener extends OnPullDownListener, OnLoadMoreListener {
}
