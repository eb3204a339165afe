// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: a row of the local store.
// The table is the simple name of the subclass; the row is the object's fields as Gson writes them
// (subclass fields included, null fields left out).
package cn.bmob.v3;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

public class BmobObject implements Serializable {

    private String objectId;
    private String createdAt;
    private String updatedAt;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss", or null before the object was saved or read.
     */
    public String getUpdatedAt() {
        return updatedAt;
    }

    String table() {
        return getClass().getSimpleName();
    }

    /**
     * The row as text, taken when the call is made; the worker parses it.
     */
    String toJson() {
        return new Gson().toJson(this);
    }

    static JSONObject parse(String json) throws BmobException {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw LocalStore.error(LocalStore.ERROR_LOCAL, e.getMessage(), e);
        }
    }

    /**
     * Adds this object as a new row; the listener gets its objectId, which is also set here.
     */
    public void save(final SaveListener<String> listener) {
        final String table = table();
        final BmobObject target = this;
        final String json = toJson();
        LocalStore.work(new Runnable() {
            @Override
            public void run() {
                JSONObject saved = null;
                BmobException error = null;
                try {
                    saved = LocalStore.insert(table, parse(json));
                } catch (BmobException e) {
                    error = e;
                }
                final JSONObject result = saved;
                final BmobException e = error;
                LocalStore.answer(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            target.objectId = result.optString("objectId");
                            target.createdAt = result.optString("createdAt");
                            target.updatedAt = result.optString("updatedAt");
                        }
                        listener.done(result != null ? result.optString("objectId") : null, e);
                    }
                });
            }
        });
    }

    /**
     * Writes this object's non-null fields into its row, found by getObjectId().
     */
    public void update(final UpdateListener listener) {
        final String table = table();
        final String id = objectId;
        final BmobObject target = this;
        final String json = toJson();
        LocalStore.work(new Runnable() {
            @Override
            public void run() {
                String updated = null;
                BmobException error = null;
                try {
                    updated = LocalStore.update(table, id, parse(json));
                } catch (BmobException e) {
                    error = e;
                }
                final String updatedAt = updated;
                final BmobException e = error;
                LocalStore.answer(new Runnable() {
                    @Override
                    public void run() {
                        if (updatedAt != null) {
                            target.updatedAt = updatedAt;
                        }
                        listener.done(e);
                    }
                });
            }
        });
    }

    /**
     * Removes the row with this objectId from this object's table.
     */
    public void delete(final String objectId, final UpdateListener listener) {
        final String table = table();
        LocalStore.work(new Runnable() {
            @Override
            public void run() {
                BmobException error = null;
                try {
                    LocalStore.delete(table, objectId);
                } catch (BmobException e) {
                    error = e;
                }
                final BmobException e = error;
                LocalStore.answer(new Runnable() {
                    @Override
                    public void run() {
                        listener.done(e);
                    }
                });
            }
        });
    }
}
