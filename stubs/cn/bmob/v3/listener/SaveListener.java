// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: the answer to
// BmobObject.save (the new row's objectId), called on the main thread.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class SaveListener<T> {

    public abstract void done(T result, BmobException e);
}
