package com.braletor;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import com.braletor.ui.XApp;

import java.io.File;

/**
 * Folders of the app under its own storage: the app-specific external files directory, or the
 * internal files directory when no external storage is mounted. Two roots are named from XApp:
 * <ul>
 * <li>getRootDirName() holds what the user reads: the chapter cache (CACHE_PATH);</li>
 * <li>getHideRootDirName() (a dot folder) holds the app's records: the user copy (.pi in
 * DOWNLOAD_INFO_PATH) and the pay records not yet uploaded (.cps in USER_INFO_CACHE_PATH).</li>
 * </ul>
 * The paths carry no trailing separator; callers append "/name". Folders are created by whoever
 * writes into them (FileHelper.creatDirs, FileHelper.writeFromBuffer).
 */
public class PathUtil {

    private static final String BASE_PATH = getBasePath(XApp.getInstance());

    private static final String ROOT_PATH = BASE_PATH + File.separator + XApp.getInstance().getRootDirName();

    private static final String HIDE_ROOT_PATH = BASE_PATH + File.separator + XApp.getInstance().getHideRootDirName();

    /**
     * Chapter cache: CACHE_PATH/__type/bookId/chapterId and .../index.dir.
     */
    public static final String CACHE_PATH = ROOT_PATH + File.separator + "cache";

    public static final String DOWNLOAD_INFO_PATH = HIDE_ROOT_PATH + File.separator + "download";

    public static final String USER_INFO_CACHE_PATH = HIDE_ROOT_PATH + File.separator + "user";

    private static String getBasePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static String getRootPath() {
        return ROOT_PATH;
    }

    /**
     * Free space, in KB, of the storage that holds the path. A path not created yet is measured
     * on its nearest existing parent.
     */
    public static long getSdcardFreeSize(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return 0;
        }
        StatFs stat = new StatFs(file.getAbsolutePath());
        long bytes;
        if (Build.VERSION.SDK_INT >= 18) {
            bytes = stat.getAvailableBytes();
        } else {
            bytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
        return bytes / 1024;
    }

    /**
     * Turns an id (a book or chapter id, which may be a site path such as "/12/345.html") into
     * one safe file name: path separators and characters that file systems reject become "_".
     * An empty id, "." or ".." becomes "_" so that it never names the parent folder.
     */
    public static String formatStringForPath(String name) {
        if (TextUtils.isEmpty(name)) {
            return "_";
        }
        String result = name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        if (result.equals(".") || result.equals("..")) {
            return "_";
        }
        return result;
    }
}
