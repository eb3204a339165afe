package com.braletor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.api.client.StaticsLogService;
import com.braletor.PathUtil;
import com.braletor.api.beans.AppUser;
import com.braletor.app.util.AppSettings;
import com.braletor.db.XWorksDBHelper;
import com.braletor.read.R;
import com.braletor.ui.XWFrameActivity;
import com.brimeto.base.utils.ACache;
import com.download.ContentDownloadManager;
import com.facebook.soloader.SoLoader;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves out: it gives the app no native library folder, so Fresco's
 * SoLoader is put in its test mode before the app's XApp starts Fresco; it starts no bound service by
 * itself, so the app's download service is created and handed to the app's bindService as Android
 * would; and the app's singletons are forgotten between tests. Also puts rows in the Bmob stand-in's store and reads them back, starts
 * the app again, opens drawer items, lays screens out and waits for work that the app hands to other
 * threads.
 */
public abstract class AppTestBase {

    protected ServiceController<ContentDownloadManager> downloadService;

    @BeforeClass
    public static void hostNativeLoader() {
        SoLoader.setInTestMode();
    }

    @Before
    public void hostDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.download.ContentDownloadManager").setPackage(app.getPackageName());
        downloadService = Robolectric.buildService(ContentDownloadManager.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ContentDownloadManager.class), downloadService.get().onBind(bind));
    }

    @After
    public void stopDownloadService() {
        downloadService.destroy();
    }

    /**
     * Robolectric gives each test a new application with empty data folders, but keeps the static
     * fields of the app's classes from the tests before it. The singletons that hold this process's
     * database, preferences, caches and device user are forgotten after each test, as a new process
     * would start without them.
     */
    public void forgetAppSingletons() {
        ReflectionHelpers.setStaticField(XWorksDBHelper.class, "mHelper", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "sSettings", null);
        ReflectionHelpers.setStaticField(ACache.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AppUser.class, "mSingleDeviceUser", null);
        ReflectionHelpers.setStaticField(StaticsLogService.class, "sInstance", null);
    }

    /**
     * The end of a test's process: the store's work still under way is let finish (its answers would
     * otherwise reach the next test), then PathUtil's folders, which are final and stay those of the
     * first test, are emptied, and the singletons forgotten.
     */
    @After
    public void endAppProcess() throws Exception {
        settleStore();
        delete(new File(PathUtil.getRootPath()));
        delete(new File(PathUtil.DOWNLOAD_INFO_PATH).getParentFile());
        forgetAppSingletons();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** A later start of the app: a new process on the same files, preferences and database. */
    protected void restartApp() {
        forgetAppSingletons();
        RuntimeEnvironment.getApplication().onCreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from the launcher, taps the drawer item and gives the intent it started. */
    protected static Intent fromDrawer(int itemId) {
        Activity frame = Robolectric.buildActivity(XWFrameActivity.class).setup().get();
        NavigationView drawer = (NavigationView) frame.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Measures and lays out the screen's views at a phone's size, as a frame would. */
    protected static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Waits until the store has done every call made so far: its one worker takes them in turn. */
    protected static void settleStore() throws Exception {
        final boolean[] answered = {false};
        new BmobQuery<AppUser>().findObjects(new FindListener<AppUser>() {
            @Override
            public void done(List<AppUser> list, BmobException e) {
                answered[0] = true;
            }
        });
        idleUntil(() -> answered[0], 5000);
    }

    /** Writes a Bmob table (a JSON array of rows) into the stand-in's store of this run. */
    protected static void putRows(String table, String jsonArray) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bmob");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, table + ".json"))) {
            out.write(jsonArray.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a Bmob table (its JSON array of rows) from the stand-in's store of this run. */
    protected static JSONArray rows(String table) throws IOException, JSONException {
        File file = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bmob"), table + ".json");
        return file.exists() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
    }

    /** Runs the main looper until the condition holds, failing after the given time. */
    protected static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
