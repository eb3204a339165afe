// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: the answer to
// BmobObject.update and delete, called on the main thread; e is null on success.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class UpdateListener {

    public abstract void done(BmobException e);
}
