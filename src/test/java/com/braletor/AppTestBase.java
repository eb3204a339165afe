package com.braletor;

import com.facebook.soloader.SoLoader;

import org.junit.BeforeClass;

/**
 * The host's part that Robolectric leaves out: it gives the app no native library folder, so Fresco's
 * SoLoader is put in its test mode before the app's XApp starts Fresco.
 */
public abstract class AppTestBase {

    @BeforeClass
    public static void hostNativeLoader() {
        SoLoader.setInTestMode();
    }
}
