// Stand-in for the RefreshRecyclerView library (space.sye.z.library), which no registry serves:
// called when the user pulls the list down to refresh it.
package space.sye.z.library.listener;

public interface OnPullDownListener {
    void onPullDown();
}
