package com.braletor.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braletor.AppTestBase;
import com.braletor.app.util.AppSettings;
import com.braletor.ui.XApp;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How often the reader asks for an interstitial, under the stored remote config.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAdHelperTest extends AppTestBase {

    @Test
    public void interstitialIsDueEveryFifthChapterTurnWhileTheConfigAllowsIt() {
        startWithConfig("{}");
        ReadAdHelper pacing = XApp.getInstance().getReadAdHelper();
        pacing.reset();
        turn(pacing, 4);
        assertFalse(pacing.isShowInterAd());
        assertFalse(pacing.showInterAd());
        pacing.preChapter();
        assertTrue(pacing.isShowInterAd());
        assertTrue(pacing.showInterAd());
        assertFalse("the count starts again after an interstitial", pacing.isShowInterAd());

        turn(pacing, 5);
        pacing.reset();
        assertFalse("opening a book starts the count again", pacing.isShowInterAd());

        startWithConfig("{\"showReadInterAd\":false}");
        turn(pacing, 5);
        assertFalse(pacing.isShowInterAd());
        assertFalse(pacing.showInterAd());
        startWithConfig("{\"showADGlobal\":false,\"showReadInterAd\":true}");
        assertFalse(pacing.isShowInterAd());
    }

    @After
    public void installConfig() {
        startWithConfig("{}");
    }

    /** The config a cloud row stored at an earlier start, as the app reads it when it starts. */
    private static void startWithConfig(String json) {
        AppSettings.getInstance().setADC(new Gson().fromJson(json, MXRConfig.class));
        XApp.getInstance().loadAppConfig();
    }

    private static void turn(ReadAdHelper pacing, int chapters) {
        for (int i = 0; i < chapters; i++) {
            pacing.nextChapter();
        }
    }
}
