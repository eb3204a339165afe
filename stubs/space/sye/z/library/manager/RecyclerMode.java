// Stand-in for the RefreshRecyclerView library (space.sye.z.library), which no registry serves:
// which ends of a RefreshRecyclerView react. TOP: pull-down refresh only; BOTH: pull-down and
// load-more at the end; NONE: neither.
package space.sye.z.library.manager;

public enum RecyclerMode {
    TOP, BOTH, NONE
}
