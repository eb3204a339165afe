package com.braletor.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.braletor.ad.MXRConfig;
import com.braletor.app.util.AppSettings;
import com.braletor.read.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader's banner place follows the stored remote config (the banner itself never loads an ad here).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderBannerTest extends ReaderTestBase {

    @Test
    public void bannerShowsUnderThePageOnlyWhenTheConfigAllowsIt() throws Exception {
        startWithConfig("{}");
        XWNovelReadActivity reader = openAt(sampleBook(false), CHAPTER_1);
        View banner = reader.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        tapPageMiddle(reader);
        assertEquals("hidden under the open menu", View.GONE, banner.getVisibility());
        tapPageMiddle(reader);
        assertEquals(View.VISIBLE, banner.getVisibility());

        startWithConfig("{\"showReadBannerAd\":false}");
        reader = openAt(sampleBook(false), CHAPTER_1);
        banner = reader.findViewById(R.id.ad_container);
        assertEquals(View.GONE, banner.getVisibility());
        tapPageMiddle(reader);
        tapPageMiddle(reader);
        assertEquals(View.GONE, banner.getVisibility());

        startWithConfig("{\"showADGlobal\":false,\"showReadBannerAd\":true}");
        assertEquals(View.GONE, startReader(chapterIntent(sampleBook(false), CHAPTER_1)).findViewById(R.id.ad_container).getVisibility());
    }

    /** The config a cloud row stored at an earlier start, as the app reads it when it starts. */
    private static void startWithConfig(String json) {
        AppSettings.getInstance().setADC(new Gson().fromJson(json, MXRConfig.class));
        XApp.getInstance().loadAppConfig();
    }
}
