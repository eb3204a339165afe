// Stand-in for the RefreshRecyclerView library (space.sye.z.library), which no registry serves:
// entry point of the builder chain with(adapter, layoutManager).setMode(..)...into(view, context).
package space.sye.z.library.manager;

import android.support.v7.widget.RecyclerView;

public class RecyclerViewManager {

    public static RefreshRecyclerAdapterManager with(RecyclerView.Adapter adapter,
                                                     RecyclerView.LayoutManager layoutManager) {
        return new RefreshRecyclerAdapterManager(adapter, layoutManager);
    }
}
