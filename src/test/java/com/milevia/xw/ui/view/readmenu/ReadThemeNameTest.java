/*
 * Checks the round trip from a theme button's tag to the reader setting. toStyle on each theme's
 * value() must give that same theme back from getReadStyle, only NIGHT may count as night, and the
 * themes' background colours must all differ. It also checks that NONE's tag and an unknown tag
 * fall back to CLASSIC's colours.
 */
package com.milevia.xw.ui.view.readmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braletor.AppTestBase;
import com.braletor.base.model.setting.ReadTheme;
import com.braletor.base.model.setting.SettingInfoV1;
import com.braletor.ui.XApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The theme names as the reader's theme menu uses them: a style button's tag is a theme's value(),
 * toStyle turns it back into the theme that the reader's setting takes.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadThemeNameTest extends AppTestBase {

    @Test
    public void eachButtonTagSelectsItsOwnThemeAndOnlyNightIsNight() {
        SettingInfoV1 setting = XApp.getInstance().getAppSetting();
        Set<Integer> backgrounds = new HashSet<>();
        for (ReadThemeName name : ReadThemeName.values()) {
            // NONE is skipped because its tag does not select a theme of its own; the next test
            // shows that it leads to the classic colours.
            if (name == ReadThemeName.NONE) {
                continue;
            }
            setting.setReadStyle(ReadThemeName.toStyle(name.value()));
            assertEquals(name, setting.getReadStyle());
            assertEquals(name == ReadThemeName.NIGHT, ReadThemeName.isNight(setting.getReadStyle()));
            backgrounds.add(setting.getBgColor());
        }
        // Seven distinct background colours are expected from the themes other than NONE, so two
        // themes that share a colour fail here.
        assertEquals(7, backgrounds.size());
    }

    @Test
    public void leavingNightOrAnUnknownTagShowsTheClassicColours() {
        SettingInfoV1 setting = XApp.getInstance().getAppSetting();
        ReadTheme classic = ReadTheme.getReadTheme(ReadThemeName.CLASSIC);

        setting.setReadStyle(ReadThemeName.toStyle(ReadThemeName.NIGHT.value()));
        // while night is on, the night button carries NONE's tag
        setting.setReadStyle(ReadThemeName.toStyle(ReadThemeName.NONE.value()));
        assertFalse(ReadThemeName.isNight(setting.getReadStyle()));
        assertEquals(classic.bgColor, setting.getBgColor());
        assertEquals(classic.textFontColor, setting.getFontColor());

        // A tag that names no theme gives CLASSIC.
        assertEquals(ReadThemeName.CLASSIC, ReadThemeName.toStyle("sepia"));
        assertTrue(ReadThemeName.isNight(ReadThemeName.toStyle("night")));
    }
}
