// Stand-in for the RefreshRecyclerView library (space.sye.z.library), which no registry serves:
// called when the list is scrolled to its end and load-more is on.
package space.sye.z.library.listener;

public interface OnLoadMoreListener {
    void onLoadMore();
}
