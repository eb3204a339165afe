package com.braletor.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.text.TextUtils;

import com.braletor.AppTestBase;
import com.braletor.base.model.setting.SettingInfoV1;
import com.braletor.ui.XApp;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Settings saved through AppSettings (over CommonSettings' SharedPreferences) and read back as
 * the app reads them at its next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest extends AppTestBase {

    private final AppSettings settings = AppSettings.getInstance();
    private SettingInfoV1 savedInfo;
    private boolean savedNight;
    private int savedSpeed;
    private String savedRole;
    private long savedParserSync;
    private List<String> savedKeys;

    /** AppSettings outlives one test's app, so what a test saves is put back for the next ones. */
    @Before
    public void keepTheSettings() {
        savedInfo = settings.getAppSettingInfo();
        savedNight = settings.isNightMode();
        savedSpeed = settings.getAutoReadSpeed();
        savedRole = settings.getTTSRoleId();
        savedParserSync = settings.getSaveParserModelSyncTime();
        savedKeys = settings.getSearchKey();
    }

    @After
    public void restoreTheSettings() {
        settings.saveSettingInfo(savedInfo);
        settings.setNightMode(savedNight);
        settings.saveAutoReadSpeed(savedSpeed);
        settings.saveTTSRoleId(savedRole);
        settings.saveParserModelSyncTime(savedParserSync);
        settings.saveStr("wm_ap_setting_info_search_key", TextUtils.join(",", savedKeys));
    }

    @Test
    public void readerSettingsFlushedByTheReaderComeBackAsANewObject() {
        SettingInfoV1 setting = XApp.getInstance().getAppSetting();
        int fontSize = setting.getFontSize() + 6;
        setting.setFontSize(fontSize);
        setting.setReadStyle(ReadThemeName.SERENE);
        setting.flush();

        SettingInfoV1 read = settings.getAppSettingInfo();
        assertNotSame(setting, read);
        assertEquals(fontSize, read.getFontSize());
        assertEquals(ReadThemeName.SERENE, read.getReadStyle());
        assertEquals(setting.getBgColor(), read.getBgColor());
        assertEquals(setting.getFontColor(), read.getFontColor());
    }

    @Test
    public void eachValueTypeComesBackUnderItsOwnKey() {
        XApp.getInstance().setNightMode(!savedNight);
        settings.saveAutoReadSpeed(savedSpeed + 15);
        settings.saveTTSRoleId("role2");
        settings.saveParserModelSyncTime(1234567890123L);

        assertEquals(!savedNight, settings.isNightMode());
        assertEquals(savedSpeed + 15, settings.getAutoReadSpeed());
        assertEquals("role2", settings.getTTSRoleId());
        assertEquals(1234567890123L, settings.getSaveParserModelSyncTime());
    }

    @Test
    public void searchKeysKeepEachKeyOnceAndAnEmptyListLeavesThem() {
        settings.setSearchKey(Arrays.asList("西游", "红楼", "西游"));
        assertEquals(2, settings.getSearchKey().size());
        assertEquals(new HashSet<>(Arrays.asList("西游", "红楼")), new HashSet<>(settings.getSearchKey()));

        settings.setSearchKey(new ArrayList<String>());
        assertEquals(2, settings.getSearchKey().size());
    }
}
