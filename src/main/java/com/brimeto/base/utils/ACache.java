package com.brimeto.base.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small key/object cache on disk: each value is a serialized object in its own file under the app's
 * cache directory ("ACache"), named by the MD5 of its key. Entries never expire; the system may
 * clear the cache directory when storage runs low.
 */
public class ACache {

    /**
     * An object that can be kept in a cache under its own key.
     */
    public interface IACacheSupport {
        String getCacheKey();

        long getLastCacheTime();
    }

    private static ACache sInstance;

    private final File mCacheDir;

    private ACache(File cacheDir) {
        mCacheDir = cacheDir;
    }

    public static synchronized ACache get(Context context) {
        if (sInstance == null) {
            sInstance = new ACache(new File(context.getApplicationContext().getCacheDir(), "ACache"));
        }
        return sInstance;
    }

    /**
     * Stores the value under the key, replacing any earlier one.
     */
    public synchronized void put(String key, Serializable value) {
        if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
            return;
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(fileOf(key)));
            out.writeObject(value);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            fileOf(key).delete();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * @return the value stored under the key, or null if there is none or it cannot be read back
     */
    public synchronized Object getAsObject(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private File fileOf(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("utf-8"));
            return new File(mCacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException | IOException e) {
            return new File(mCacheDir, String.valueOf(key.hashCode()));
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
