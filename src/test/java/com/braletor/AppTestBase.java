package com.braletor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.soloader.SoLoader;

import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
