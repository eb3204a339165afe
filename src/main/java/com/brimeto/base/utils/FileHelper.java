package com.brimeto.base.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and asset helpers for the app's caches (chapter cache, user and pay-record files) and the
 * bundled assets. Text is read as UTF-8 unless a charset is given.
 */
public class FileHelper {

    /**
     * Creates the directory and any missing parents.
     *
     * @return true if the directory exists afterwards
     */
    public static boolean creatDirs(String dirPath) {
        File dir = new File(dirPath);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Renames the file first, then deletes the renamed one, so a new file can be created at the
     * old path at once even while the old one is still being released.
     *
     * @return true if nothing is left at the path
     */
    public static boolean deleteFileSafely(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File tmp = new File(file.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
        if (file.renameTo(tmp)) {
            return tmp.delete();
        }
        return file.delete();
    }

    /**
     * Deletes the directory with everything in it (or the file, if it is one).
     */
    public static boolean deleteFileDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileDirectory(child);
            }
        }
        return dir.delete();
    }

    public static boolean renameFile(String fromPath, String toPath) {
        return new File(fromPath).renameTo(new File(toPath));
    }

    /**
     * Reads the whole file as text in the given charset.
     */
    public static String readFiletoString(String filePath, String charset) throws IOException {
        return new String(readAll(new FileInputStream(filePath)), charset);
    }

    /**
     * Writes the bytes to the file, replacing its content; missing parent directories are created.
     */
    public static void writeFromBuffer(String filePath, byte[] buffer) throws IOException {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null) {
            creatDirs(parent.getAbsolutePath());
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(buffer);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readStringFromBuffer(InputStream in) throws IOException {
        return new String(readAll(in), "utf-8");
    }

    /**
     * Reads an asset file (a path inside assets/) as UTF-8 text.
     */
    public static String readAssetsJsonFile(Context context, String assetPath) throws IOException {
        return readStringFromBuffer(context.getAssets().open(assetPath));
    }

    /**
     * Copies an asset file to a file path; missing parent directories are created.
     *
     * @return true if the copy was written
     */
    public static boolean copyAssetsData(Context context, String assetPath, String destPath) {
        try {
            writeFromBuffer(destPath, readAll(context.getAssets().open(assetPath)));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
