/*
 * Drives the reader's style, brightness and settings popups the way a user would, then checks what
 * reaches the stored settings, the app's in-memory settings and the reader's window. The first
 * test changes many settings, copies the stored settings back into the app as a new start would,
 * and opens a second reader to check that the choices survive. The second test toggles night mode
 * and the system-brightness switch, and cancels a colour pick. Colour pickers are driven by
 * finding their seek bars in the dialog's view tree and dragging them through the helpers at the
 * end of the class.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braletor.app.util.AppSettings;
import com.braletor.base.model.setting.FlipType;
import com.braletor.base.model.setting.ReadTheme;
import com.braletor.base.model.setting.SettingInfoV1;
import com.braletor.read.R;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The look of the page, chosen in the reader's display, brightness and settings menus.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderLookTest extends ReaderTestBase {

    /**
     * The colour the three picker bars are expected to give when dragged to 0, 100 and 50: hue 0,
     * full saturation, half value.
     */
    private static final int PICKED = Color.HSVToColor(new float[]{0f, 1f, 0.5f});

    @Test
    public void lookChosenInTheMenusIsSavedAndBackAtTheNextStart() throws Exception {
        // The defaults are read before any change so that the later checks can expect "default +
        // 1" after exactly one increase click.
        SettingInfoV1 install = SettingInfoV1.getDefault();
        XWNovelReadActivity reader = openAt(sampleBook(false), CHAPTER_1);

        View style = openMenuPopup(reader, MENU_STYLE);
        style.findViewById(R.id.btn_eyeshield).performClick();
        style.findViewById(R.id.txt_textsize_increase).performClick();
        style.findViewById(R.id.txt_rowpadding_increase).performClick();
        style.findViewById(R.id.v_change_txt_color).performClick();
        pickColourAndConfirm();
        idleFor(100);
        // One click on the text-size increase raises the size by one, so both the popup's tip and
        // the page body's font height read default + 1.
        assertEquals(String.valueOf(install.getFontSize() + 1),
                ((TextView) style.findViewById(R.id.txt_font_tip)).getText().toString());
        assertEquals(install.getFontSize() + 1, bookView(reader).bookBodyView.fontHeight);

        View brightness = openMenuPopup(reader, MENU_BRIGHTNESS);
        drag((SeekBar) brightness.findViewById(R.id.ft_reader_light_seekbar), 70);
        // The brightness bar's progress maps onto the window's brightness as progress / 100, so 70
        // gives 0.7.
        assertEquals(0.7f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

        View settings = openMenuPopup(reader, MENU_SETTING);
        settings.findViewById(R.id.ft_reader_show_status_bar).performClick();
        settings.findViewById(R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_slide).performClick();
        settings.findViewById(R.id.reader_setting_volume_key_open).performClick();
        settings.findViewById(R.id.reader_setting_read_landscape).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());

        // The next start of the app reads the setting back from the store.
        XApp.getInstance().setSettingInfo(AppSettings.getInstance().getAppSettingInfo());
        XWNovelReadActivity next = openAt(sampleBook(false), CHAPTER_1);

        // Read from the app after the second reader has opened, so these values come from the
        // store and not from the first reader's memory.
        SettingInfoV1 saved = XApp.getInstance().getAppSetting();
        assertEquals(ReadThemeName.EYESHIELD, saved.getReadStyle());
        assertEquals(ReadTheme.getReadTheme(ReadThemeName.EYESHIELD).bgColor, saved.getBgColor());
        assertEquals(PICKED, saved.getFontColor());
        assertEquals(install.getLineSpace() + 1, saved.getLineSpace());
        assertEquals(FlipType.slide, saved.getReadFlipType());
        assertEquals(install.getFontSize() + 1, bookView(next).bookBodyView.fontHeight);
        WindowManager.LayoutParams window = next.getWindow().getAttributes();
        assertEquals(0.7f, window.screenBrightness, 0.001f);
        // The status-bar toggle clicked earlier leaves the next reader's window with
        // FLAG_FULLSCREEN set.
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, next.getRequestedOrientation());
        // With volume-key paging switched on, the reader consumes a volume-down press and
        // onKeyDown returns true.
        assertTrue(next.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void nightAndSystemBrightnessToggleAndPickerCancelPutsTheColoursBack() throws Exception {
        XWNovelReadActivity reader = openAt(sampleBook(false), CHAPTER_1);
        View style = openMenuPopup(reader, MENU_STYLE);
        TextView night = (TextView) style.findViewById(R.id.btn_night);

        night.performClick();
        assertEquals(ReadThemeName.NIGHT, AppSettings.getInstance().getAppSettingInfo().getReadStyle());
        assertTrue(XApp.getInstance().isNightMode());
        assertEquals(reader.getString(R.string.txt_back_light), night.getText().toString());

        // A second click on the night button leaves night mode: the stored style becomes NONE, the
        // font colour goes back to the classic theme's, and the button label switches back.
        night.performClick();
        SettingInfoV1 saved = AppSettings.getInstance().getAppSettingInfo();
        assertEquals(ReadThemeName.NONE, saved.getReadStyle());
        assertEquals(ReadTheme.getReadTheme(ReadThemeName.CLASSIC).textFontColor, saved.getFontColor());
        assertFalse(XApp.getInstance().isNightMode());
        assertEquals(reader.getString(R.string.txt_back_night), night.getText().toString());

        // The background colour is noted before the picker opens, because dragging the bars
        // changes the live setting straight away.
        int before = XApp.getInstance().getAppSetting().getBgColor();
        style.findViewById(R.id.v_change_bg_color).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        dragBars(picker);
        assertEquals(PICKED, XApp.getInstance().getAppSetting().getBgColor());
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        // Cancelling restores the earlier colour both in memory and in the stored settings.
        assertEquals(before, XApp.getInstance().getAppSetting().getBgColor());
        assertEquals(before, AppSettings.getInstance().getAppSettingInfo().getBgColor());

        View brightness = openMenuPopup(reader, MENU_BRIGHTNESS);
        brightness.findViewById(R.id.read_use_system_default).performClick();
        // The system-default switch stores -1 as the screen light and hands brightness back to the
        // system with BRIGHTNESS_OVERRIDE_NONE.
        assertEquals(-1, AppSettings.getInstance().getAppSettingInfo().getScreenlight());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, reader.getWindow().getAttributes().screenBrightness, 0f);
        drag((SeekBar) brightness.findViewById(R.id.ft_reader_light_seekbar), 30);
        // Dragging the bar afterwards unchecks the system-default switch and stores the raw
        // progress, here 30.
        assertFalse(((CompoundButton) brightness.findViewById(R.id.read_use_system_default)).isChecked());
        assertEquals(30, AppSettings.getInstance().getAppSettingInfo().getScreenlight());
    }

    /** Drags the picker's hue, saturation and value bars to dark red, then confirms. */
    private static void pickColourAndConfirm() {
        // The picker is the dialog most recently shown, the one the colour view's click opened.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        dragBars(picker);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void dragBars(AlertDialog picker) {
        // The bars are collected depth first in layout order, so indexes 0, 1 and 2 are taken to
        // be hue, saturation and value.
        List<SeekBar> bars = new ArrayList<>();
        collectSeekBars(picker.getWindow().getDecorView(), bars);
        drag(bars.get(0), 0);
        drag(bars.get(1), 100);
        drag(bars.get(2), 50);
    }

    /**
     * Walks the view tree recursively; a SeekBar is recorded and not searched further, and views
     * that are neither SeekBar nor ViewGroup are skipped.
     */
    private static void collectSeekBars(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar) {
            bars.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSeekBars(((ViewGroup) view).getChildAt(i), bars);
            }
        }
    }

    /** What a finger moving a seek bar does: the bar moves and its listener hears it from the user. */
    private static void drag(SeekBar bar, int progress) {
        // setProgress alone does not mark the change as coming from the user, so the listener is
        // also called directly with fromUser set to true.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }
}
