// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: the outcome of one row
// of a BmobBatch.
package cn.bmob.v3.datatype;

import cn.bmob.v3.exception.BmobException;

public class BatchResult {

    private final BmobException error;

    public BatchResult(BmobException error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    /**
     * Null when the row was written.
     */
    public BmobException getError() {
        return error;
    }
}
