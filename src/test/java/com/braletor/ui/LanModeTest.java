/*
 * Toggles the script setting from the settings page, then checks that a book opened afterwards
 * shows the chosen script and that the reader's own switch flips it back, with each label updated
 * to match.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import com.braletor.app.util.AppSettings;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Simplified or traditional Chinese, switched on the settings page and in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class LanModeTest extends ReaderTestBase {

    @Test
    public void scriptChosenInSettingsShowsInTheBookAndTheReaderSwitchesItBack() throws Exception {
        // The starting mode is read rather than assumed, so the test holds whichever script
        // earlier state left.
        boolean wasTraditional = AppSettings.getInstance().isTransLanMode();
        X_SettingsActivity settings = Robolectric.buildActivity(X_SettingsActivity.class,
                X_SettingsActivity.Instance(RuntimeEnvironment.getApplication())).setup().get();
        TextView lanMode = (TextView) settings.findViewById(R.id.txt_lanmode);
        lanMode.performClick();
        boolean traditional = AppSettings.getInstance().isTransLanMode();
        assertNotEquals(wasTraditional, traditional);
        // While traditional is on, the settings label shows xw_title_lan_mode_si, and the other
        // string otherwise, so it names the script a tap would switch to.
        assertEquals(settings.getString(traditional ? R.string.xw_title_lan_mode_si : R.string.xw_title_lan_mode_trans),
                lanMode.getText().toString());

        XWNovelReadActivity reader = openAt(sampleBook(false), CHAPTER_1);
        assertEquals(traditional ? "清晨，少年扛着鋤頭上" : "清晨，少年扛着锄头上", bookView(reader).getFirstLine());

        tapPageMiddle(reader);
        reader.findViewById(R.id.v_trans).performClick();
        assertEquals(!traditional, AppSettings.getInstance().isTransLanMode());
        assertEquals(traditional ? "清晨，少年扛着锄头上" : "清晨，少年扛着鋤頭上", bookView(reader).getFirstLine());
        // When the mode has just turned simplified the reader's label reads 繁, again naming the
        // other script.
        assertEquals(traditional ? "繁" : "简",
                ((TextView) reader.findViewById(R.id.ft_txt_lan_mode_name)).getText().toString());

        X_SettingsActivity again = Robolectric.buildActivity(X_SettingsActivity.class,
                X_SettingsActivity.Instance(RuntimeEnvironment.getApplication())).setup().get();
        // A newly built settings page picks up the switch made in the reader.
        assertEquals(again.getString(traditional ? R.string.xw_title_lan_mode_trans : R.string.xw_title_lan_mode_si),
                ((TextView) again.findViewById(R.id.txt_lanmode)).getText().toString());
    }
}
