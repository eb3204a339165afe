package com.braletor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.braletor.api.beans.AppUser;
import com.braletor.app.util.AppSettings;
import com.braletor.db.XWorksDBHelper;
import com.brimeto.base.utils.ACache;
import com.facebook.soloader.SoLoader;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves out: it gives the app no native library folder, so Fresco's
 * SoLoader is put in its test mode before the app's XApp starts Fresco. Also puts rows in the Bmob
 * stand-in's store and waits for work that the app hands to other threads.
 */
public abstract class AppTestBase {

    @BeforeClass
    public static void hostNativeLoader() {
        SoLoader.setInTestMode();
    }

    /**
     * Robolectric starts a new XApp for every test but keeps the app's classes loaded, so the
     * app's process-wide singletons (the settings over the first test's preferences, the device
     * user, the object cache, the database helper) would carry one test's state into the next.
     * They are dropped before the first test of a class and after each test.
     */
    @BeforeClass
    public static void dropAppSingletons() throws Exception {
        clearStatic(AppSettings.class, "sSettings");
        clearStatic(AppUser.class, "mSingleDeviceUser");
        clearStatic(ACache.class, "sInstance");
        clearStatic(XWorksDBHelper.class, "mHelper");
    }

    @After
    public void dropAppSingletonsAfterTest() throws Exception {
        dropAppSingletons();
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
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
