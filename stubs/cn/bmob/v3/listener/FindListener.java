// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: the answer to
// BmobQuery.findObjects, called on the main thread. The class named by T is the row type, and
// also the table when the query names none.
package cn.bmob.v3.listener;

import java.util.List;

import cn.bmob.v3.exception.BmobException;

public abstract class FindListener<T> {

    public abstract void done(List<T> list, BmobException e);
}
