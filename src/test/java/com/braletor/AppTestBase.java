package com.braletor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.download.ContentDownloadManager;
import com.facebook.soloader.SoLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves out: it gives the app no native library folder, so Fresco's
 * SoLoader is put in its test mode before the app's XApp starts Fresco, and it starts no bound service
 * by itself, so the app's download service is created and handed to the app's bindService as Android
 * would. Also puts rows in the Bmob stand-in's store and waits for work that the app hands to other threads.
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

    /** Writes a Bmob table (a JSON array of rows) into the stand-in's store of this run. */
    protected static void putRows(String table, String jsonArray) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bmob");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, table + ".json"))) {
            out.write(jsonArray.getBytes(StandardCharsets.UTF_8));
        }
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
