/*
 * Checks how MXRConfig values reach the app. A config row from BB_CommonText overrides only the
 * keys it carries, and getSearchTables falls back to every source's book table when its list holds
 * only blank names. Each test starts from newDefault stored in AppSettings.
 */
package com.braletor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.api.content.BookContentFetcherCollection;
import com.braletor.AppTestBase;
import com.braletor.app.util.AppSettings;
import com.braletor.ui.XWFrameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The remote config's defaults: XWFrameActivity stores the config row (BB_CommonText of type 8)
 * as it comes, and the keys it leaves out keep their defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class MXRConfigTest extends AppTestBase {

    @Before
    public void useTheDefaultConfig() {
        AppSettings.getInstance().setADC(MXRConfig.newDefault());
    }

    @Test
    public void aStoredConfigKeepsTheDefaultsOfTheKeysItLeavesOut() throws Exception {
        // The type-1 row also sets vip1Price, so waiting for 300 shows that the type-8 row is the
        // one taken. The padded and empty table names check that names are trimmed and blanks
        // dropped.
        putRows("BB_CommonText", "["
                + "{\"objectId\":\"c1\",\"type\":1,\"content\":\"{\\\"vip1Price\\\":1}\"},"
                + "{\"objectId\":\"c8\",\"type\":8,\"content\":\"{\\\"vip1Price\\\":300,\\\"showReadBannerAd\\\":false,"
                + "\\\"freeSrcTypes\\\":[9],\\\"searchTables\\\":[\\\" B_JJBook \\\",\\\"\\\"]}\"}]");
        Robolectric.buildActivity(XWFrameActivity.class).setup();
        // The frame fetches the row off the main thread, so the main looper is run until the value
        // lands, for up to 5 s.
        idleUntil(() -> AppSettings.getInstance().getADC().vip1Price == 300, 5000);

        MXRConfig config = AppSettings.getInstance().getADC();
        assertFalse(config.isShowReadBannerAd());
        assertTrue(config.isShowReadInterAd());
        assertTrue(config.isShowSearchBannerAd());
        assertTrue(config.isFreeBook(9));
        assertFalse(config.isFreeBook(3));
        assertEquals(Arrays.asList("B_JJBook"), config.getSearchTables());
    }

    @Test
    public void withoutTablesASearchGoesThroughEachSourcesBookTable() {
        MXRConfig config = MXRConfig.newDefault();
        config.searchTables = Arrays.asList(" ", "");
        List<String> tables = config.getSearchTables();

        // The list holds ten distinct tables, with source 4's first and source 0's absent. A
        // default config leaves source 9 not free, unlike the stored row in the test above.
        assertEquals(10, new HashSet<>(tables).size());
        assertEquals(BookContentFetcherCollection.getBBookNameBySourceType(4), tables.get(0));
        assertFalse(tables.contains(BookContentFetcherCollection.getBBookNameBySourceType(0)));
        assertFalse(config.isFreeBook(9));
    }
}
