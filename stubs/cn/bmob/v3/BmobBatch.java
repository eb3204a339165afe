// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: several rows written in
// one request to the local store.
package cn.bmob.v3;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListListener;

public class BmobBatch {

    private final List<BmobObject> inserts = new ArrayList<>();

    public BmobBatch insertBatch(List<BmobObject> objects) {
        inserts.addAll(objects);
        return this;
    }

    /**
     * Adds each object as a new row of its own table; the listener gets one result per object,
     * in the same order.
     */
    public void doBatch(final QueryListListener<BatchResult> listener) {
        final List<String> tables = new ArrayList<>();
        final List<String> rows = new ArrayList<>();
        for (BmobObject object : inserts) {
            tables.add(object.table());
            rows.add(object.toJson());
        }
        LocalStore.work(new Runnable() {
            @Override
            public void run() {
                final List<BatchResult> results = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    BmobException error = null;
                    try {
                        LocalStore.insert(tables.get(i), BmobObject.parse(rows.get(i)));
                    } catch (BmobException e) {
                        error = e;
                    }
                    results.add(new BatchResult(error));
                }
                LocalStore.answer(new Runnable() {
                    @Override
                    public void run() {
                        listener.done(results, null);
                    }
                });
            }
        });
    }
}
