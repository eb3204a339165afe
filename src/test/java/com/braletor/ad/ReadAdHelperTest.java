/*
 * Drives XApp's ReadAdHelper with chapter turns and checks when it reports an interstitial as due,
 * and when the remote config's switches suppress it. useConfig stores the config and then has XApp
 * reload it, so the helper sees the new values.
 */
package com.braletor.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.bb.BBNovel;
import com.braletor.AppTestBase;
import com.braletor.app.util.AppSettings;
import com.braletor.ui.XApp;
import com.braletor.ui.XWNovelReadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How often the reader shows an interstitial, counted as XWNovelReadActivity counts: a turn to the
 * next or previous chapter, the count starting again when a book is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAdHelperTest extends AppTestBase {

    @Before
    public void useTheDefaultConfig() {
        useConfig(MXRConfig.newDefault());
    }

    private static void useConfig(MXRConfig config) {
        AppSettings.getInstance().setADC(config);
        XApp.getInstance().loadAppConfig();
    }

    /**
     * Turns alternate next, previous, next and so on, and both kinds add to the count.
     */
    private static void turn(ReadAdHelper helper, int chapters) {
        for (int i = 0; i < chapters; i++) {
            if (i % 2 == 0) {
                helper.nextChapter();
            } else {
                helper.preChapter();
            }
        }
    }

    @Test
    public void anInterstitialIsDueAtTheFifthTurnSinceOpeningOrShowing() {
        ReadAdHelper helper = XApp.getInstance().getReadAdHelper();
        turn(helper, 3);
        BBNovel book = new BBNovel();
        book.id = "3__1001";
        XWNovelReadActivity.InstanceForDirectory(XApp.getInstance(), book, null);
        // The three earlier turns are dropped when the book's intent is built, so these four leave
        // the count one short of five.
        turn(helper, 4);
        assertFalse(helper.isShowInterAd());
        assertFalse(helper.showInterAd());

        turn(helper, 1);
        assertTrue(helper.isShowInterAd());
        // Showing the interstitial starts the count again, so right after it is no longer due.
        assertTrue(helper.showInterAd());
        assertFalse(helper.isShowInterAd());
    }

    @Test
    public void theRemoteConfigTurnsReaderInterstitialsOff() {
        ReadAdHelper helper = XApp.getInstance().getReadAdHelper();
        MXRConfig config = MXRConfig.newDefault();
        config.showReadInterAd = false;
        useConfig(config);
        // Six turns pass five, so the refusal comes from the switch alone.
        turn(helper, 6);
        assertFalse(helper.showInterAd());

        config.showReadInterAd = true;
        // The global switch turned off wins over the reader switch turned back on.
        config.showADGlobal = false;
        useConfig(config);
        assertFalse(helper.showInterAd());
    }
}
