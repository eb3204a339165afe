/*
 * Writes settings through `AppSettings`, `XApp` or `SettingInfoV1.flush` and reads them back
 * through `AppSettings` getters. One test checks that the reader settings come back as a separate
 * object, with the new font size and theme and the colors unchanged. Another covers a boolean, an
 * int, a string and a long key, and the last checks that saved search keys drop duplicates.
 */
package com.braletor.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.braletor.AppTestBase;
import com.braletor.base.model.setting.SettingInfoV1;
import com.braletor.ui.XApp;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Settings saved through AppSettings (over CommonSettings' SharedPreferences) and read back as
 * the app reads them at its next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest extends AppTestBase {

    /**
     * The same singleton the app uses, so values written through `XApp` can be read back through
     * it.
     */
    private final AppSettings settings = AppSettings.getInstance();

    @Test
    public void readerSettingsFlushedByTheReaderComeBackAsANewObject() {
        SettingInfoV1 setting = XApp.getInstance().getAppSetting();
        // Adding 6 to the current size makes the new value differ from what is stored, so the
        // assertion cannot pass on the old value.
        int fontSize = setting.getFontSize() + 6;
        setting.setFontSize(fontSize);
        setting.setReadStyle(ReadThemeName.SERENE);
        setting.flush();

        SettingInfoV1 read = settings.getAppSettingInfo();
        // A different instance shows the settings were read back from storage rather than handed
        // back from memory.
        assertNotSame(setting, read);
        assertEquals(fontSize, read.getFontSize());
        assertEquals(ReadThemeName.SERENE, read.getReadStyle());
        assertEquals(setting.getBgColor(), read.getBgColor());
        assertEquals(setting.getFontColor(), read.getFontColor());
    }

    @Test
    public void eachValueTypeComesBackUnderItsOwnKey() {
        boolean night = settings.isNightMode();
        int speed = settings.getAutoReadSpeed();
        // Night mode is written through `XApp`, not `settings`, so the test checks that the two
        // use the same stored key; negating the current value guarantees a change.
        XApp.getInstance().setNightMode(!night);
        settings.saveAutoReadSpeed(speed + 15);
        settings.saveTTSRoleId("role2");
        // 1234567890123 is above the int maximum of 2147483647, so it only comes back intact if it
        // is stored as a long.
        settings.saveParserModelSyncTime(1234567890123L);

        assertEquals(!night, settings.isNightMode());
        assertEquals(speed + 15, settings.getAutoReadSpeed());
        assertEquals("role2", settings.getTTSRoleId());
        assertEquals(1234567890123L, settings.getSaveParserModelSyncTime());
    }

    @Test
    public void searchKeysKeepEachKeyOnce() {
        // Three entries with "西游" twice should leave 2; they are compared as sets because order is
        // not asserted.
        settings.setSearchKey(Arrays.asList("西游", "红楼", "西游"));
        assertEquals(2, settings.getSearchKey().size());
        assertEquals(new HashSet<>(Arrays.asList("西游", "红楼")), new HashSet<>(settings.getSearchKey()));
    }
}
