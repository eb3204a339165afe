/*
 * Exercises auto-read in the reader: it is turned on from the reader's menu, paused by a touch
 * that shows its speed popup, resumed when that popup is dismissed and stopped from the popup's
 * close button. Each test starts from a saved speed of 60, and the checks compare the reader's
 * chapter and the saved flip type after the clock runs.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.braletor.app.util.AppSettings;
import com.braletor.base.model.setting.FlipType;
import com.braletor.read.R;
import com.milevia.base.view.BookView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Auto-read, started from the reader's menu, with its speed set in the auto-read popup.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoReadTest extends ReaderTestBase {

    @Before
    public void installSpeed() {
        // Every test starts from speed 60, so the 21 presses in the first test have a known
        // starting point.
        AppSettings.getInstance().saveAutoReadSpeed(60);
    }

    @Test
    public void autoReadTurnsThePagesAtTheChosenSpeedUntilStopped() throws Exception {
        final XWNovelReadActivity reader = openAt(sampleBook(false), CHAPTER_1);
        BookView page = bookView(reader);

        tapPageMiddle(reader);
        reader.findViewById(R.id.txt_auto_read).performClick();
        assertEquals(FlipType.auto_read, AppSettings.getInstance().getAppSettingInfo().getReadFlipType());
        assertTrue(page.isFlipPageAnimation);
        idleFor(3000);
        assertEquals("the default speed still scrolls the first page", CHAPTER_1, reader.getBookInfo().chapterId);

        // A touch pauses the reading and shows the auto-read popup.
        tapPageMiddle(reader);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Twenty-one presses starting from 60 end at 100, and both the popup's tip and the saved
        // speed read that value afterwards.
        for (int i = 0; i < 21; i++) {
            popup.findViewById(R.id.txt_speak_speed_add).performClick();
        }
        assertEquals(reader.getString(R.string.hint_read_speed) + 100,
                ((TextView) popup.findViewById(R.id.txt_font_tip)).getText().toString());
        assertEquals(100, AppSettings.getInstance().getAutoReadSpeed());
        idleFor(3000);
        assertEquals("paused while the popup shows", CHAPTER_1, reader.getBookInfo().chapterId);

        dismissPopupByTouchOutside();
        // Runs the clock for up to a minute until the reader is in chapter 2 and no chapter flip
        // is still in progress, which shows reading resumed once the popup closed.
        runClockUntil(() -> CHAPTER_2.equals(reader.getBookInfo().chapterId) && !XWNovelReadActivity.isIsFlipChapter(), 60000);

        tapPageMiddle(reader);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.txt_close_tts).performClick();
        assertEquals(FlipType.none, AppSettings.getInstance().getAppSettingInfo().getReadFlipType());
        assertFalse(page.isFlipPageAnimation);
        idleFor(5000);
        // Still in chapter 2 after five more seconds, so the close button stopped the page
        // turning.
        assertEquals(CHAPTER_2, reader.getBookInfo().chapterId);
    }

    @Test
    public void leavingDuringAutoReadLeavesTheFlipStyleFromBefore() throws Exception {
        XWNovelReadActivity reader = openAt(sampleBook(false), CHAPTER_1);
        tapPageMiddle(reader);
        reader.findViewById(R.id.txt_auto_read).performClick();
        idleFor(1000);

        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        closeReaders();

        // Both the app's in-memory setting and the stored settings must be back to none, not left
        // at auto_read after the back key.
        assertEquals(FlipType.none, XApp.getInstance().getAppSetting().getReadFlipType());
        assertEquals("what the next start reads", FlipType.none, AppSettings.getInstance().getAppSettingInfo().getReadFlipType());
    }
}
