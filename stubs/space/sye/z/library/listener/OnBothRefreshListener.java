// Stand-in for the RefreshRecyclerView library (space.sye.z.library), which no registry serves:
// one listener for both ends of the list, pull-down (onPullDown) and load-more (onLoadMore).
package space.sye.z.library.listener;

public interface OnBothRefreshListener extends OnPullDownListener, OnLoadMoreListener {
}
