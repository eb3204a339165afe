// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: a list answer (for
// BmobBatch.doBatch, one result a row), called on the main thread.
package cn.bmob.v3.listener;

import java.util.List;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListListener<T> {

    public abstract void done(List<T> list, BmobException e);
}
