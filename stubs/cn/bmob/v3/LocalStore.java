// Stand-in for the Bmob cloud SDK (cn.bmob.v3), which no registry serves: the local store that
// takes the place of the cloud. Each table is one JSON array of rows (objects) in the file
// <dir>/<Table>.json, where dir is the Java system property "bmob.store.dir" when it is set, else
// the folder "bmob" in the files dir of the context given to Bmob.initialize. A missing file is an
// empty table. The work runs on one background thread and the answers are posted to the main thread.
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import cn.bmob.v3.exception.BmobException;

final class LocalStore {

    static final String DIR_PROPERTY = "bmob.store.dir";

    /** Bmob's code for an object that is not there. */
    static final int ERROR_NOT_FOUND = 101;
    /** Bmob's code for an error on the client side; here, a store that cannot be read or written. */
    static final int ERROR_LOCAL = 9015;

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "bmob-store");
            thread.setDaemon(true);
            return thread;
        }
    });

    private LocalStore() {
    }

    static void work(Runnable task) {
        WORKER.execute(task);
    }

    static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    static BmobException error(int code, String message, Throwable cause) {
        BmobException e = new BmobException(code, message);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static File file(String table) throws BmobException {
        if (TextUtils.isEmpty(table)) {
            throw error(ERROR_LOCAL, "no table name", null);
        }
        String dir = System.getProperty(DIR_PROPERTY);
        if (TextUtils.isEmpty(dir)) {
            Context context = Bmob.getApplicationContext();
            if (context == null) {
                throw error(ERROR_LOCAL, "Bmob.initialize has not been called", null);
            }
            return new File(new File(context.getFilesDir(), "bmob"), table + ".json");
        }
        return new File(dir, table + ".json");
    }

    static synchronized JSONArray read(String table) throws BmobException {
        File file = file(table);
        if (!file.exists()) {
            return new JSONArray();
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new JSONArray(bytes.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            throw error(ERROR_LOCAL, "cannot read table " + table + ": " + e.getMessage(), e);
        }
    }

    private static void write(String table, JSONArray rows) throws BmobException {
        File file = file(table);
        File temp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(rows.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot replace " + file);
            }
        } catch (IOException e) {
            throw error(ERROR_LOCAL, "cannot write table " + table + ": " + e.getMessage(), e);
        }
    }

    private static int indexOf(JSONArray rows, String objectId) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && objectId.equals(row.optString("objectId", null))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds the row with a new objectId and both dates set to now, and returns it.
     */
    static synchronized JSONObject insert(String table, JSONObject row) throws BmobException {
        JSONArray rows = read(table);
        String objectId;
        do {
            objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        } while (indexOf(rows, objectId) >= 0);
        String now = now();
        try {
            row.put("objectId", objectId);
            row.put("createdAt", now);
            row.put("updatedAt", now);
        } catch (JSONException e) {
            throw error(ERROR_LOCAL, e.getMessage(), e);
        }
        rows.put(row);
        write(table, rows);
        return row;
    }

    /**
     * Sets the given values on the row with this objectId (its id and creation date stay) and
     * returns its new updatedAt.
     */
    static synchronized String update(String table, String objectId, JSONObject values) throws BmobException {
        JSONArray rows = read(table);
        int index = TextUtils.isEmpty(objectId) ? -1 : indexOf(rows, objectId);
        if (index < 0) {
            throw error(ERROR_NOT_FOUND, "object not found for " + table + " " + objectId, null);
        }
        JSONObject row = rows.optJSONObject(index);
        String now = now();
        try {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"objectId".equals(key) && !"createdAt".equals(key)) {
                    row.put(key, values.get(key));
                }
            }
            row.put("updatedAt", now);
        } catch (JSONException e) {
            throw error(ERROR_LOCAL, e.getMessage(), e);
        }
        write(table, rows);
        return now;
    }

    static synchronized void delete(String table, String objectId) throws BmobException {
        JSONArray rows = read(table);
        int index = TextUtils.isEmpty(objectId) ? -1 : indexOf(rows, objectId);
        if (index < 0) {
            throw error(ERROR_NOT_FOUND, "object not found for " + table + " " + objectId, null);
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (i != index) {
                kept.put(rows.opt(i));
            }
        }
        write(table, kept);
    }
}
