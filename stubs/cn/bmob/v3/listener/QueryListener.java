// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: a single answer (for
// BmobQuery.findObjectsByTable, the raw rows), called on the main thread.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {

    public abstract void done(T result, BmobException e);
}
