package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;

import com.api.bb.XWorkFavBook;
import com.api.content.BookContentFetcherCollection;
import com.braletor.AppTestBase;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.content.ShelfDataSyncService;
import com.brimeto.base.rank.BaseBook;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class X_SettingsActivityTest extends AppTestBase {

    private Activity openSettings() {
        // fromDrawer yields the intent that the drawer item starts, and its target class is
        // checked before the activity is built from it.
        Intent intent = fromDrawer(R.id.nav_setting);
        assertEquals(X_SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(X_SettingsActivity.class, intent).setup().get();
    }

    private static Intent nextStarted() {
        // Each call takes the next intent the application started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String toastAfter(Activity screen, int viewId) throws Exception {
        // Resetting first makes the wait below end on the toast this click raises, not on an
        // earlier one.
        ShadowToast.reset();
        screen.findViewById(viewId).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String dialogTitleAfter(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        // Reads the title view of the dialog that the click opened.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void settingsFromDrawerToggleShortcutAndScriptClearTheCacheAndOpenTheAccountEntries() throws Exception {
        Activity settings = openSettings();
        assertEquals(settings.getString(R.string.ft_title_left_item_setting),
                ((Toolbar) settings.findViewById(R.id.toolbar)).getTitle().toString());
        NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);

        // Switching on posts one notification and switching off removes it, with AppSettings
        // following each tap.
        settings.findViewById(R.id.txt_app_notifaction).performClick();
        assertTrue(AppSettings.getInstance().isShowAppInNotifaction());
        assertEquals(1, shadowOf(notifications).size());
        settings.findViewById(R.id.txt_app_notifaction).performClick();
        assertFalse(AppSettings.getInstance().isShowAppInNotifaction());
        assertEquals(0, shadowOf(notifications).size());

        TextView script = (TextView) settings.findViewById(R.id.txt_lanmode);
        // The label names the script a tap switches to. It shows the si string at first; after the
        // tap the trans mode flag is false and the label shows the trans string.
        assertEquals(settings.getString(R.string.xw_title_lan_mode_si), script.getText().toString());
        script.performClick();
        assertFalse(AppSettings.getInstance().isTransLanMode());
        assertEquals(settings.getString(R.string.xw_title_lan_mode_trans), script.getText().toString());

        XWorkFavBook shelved = ShelfDataSyncService.getFavBooks().get(0);
        // The cache folder of the first shelved book; a file placed there must be gone after
        // clearing.
        String cacheDir = BookContentFetcherCollection.getCacheRootPath(BaseBook.createFavBook(shelved));
        assertFalse(TextUtils.isEmpty(cacheDir));
        File chapter = new File(cacheDir, "1");
        // mkdirs returns false when the folder already exists, so an existing folder also passes.
        assertTrue(chapter.getParentFile().mkdirs() || chapter.getParentFile().isDirectory());
        // createNewFile returning true shows the chapter file did not exist before.
        assertTrue(chapter.createNewFile());
        // Clearing the cache both shows the success toast and deletes the chapter file.
        assertEquals(settings.getString(R.string.xw_title_clear_cache_success), toastAfter(settings, R.id.txt_clear_book_cache));
        assertFalse(chapter.exists());

        assertEquals(settings.getString(R.string.xw_sync_account_ok), toastAfter(settings, R.id.txt_account_sync));
        // the row that keeps a code for this phone's account moves it out; the other takes one in
        assertEquals("转出账号", ((TextView) settings.findViewById(R.id.txt_account_trans_from)).getText().toString());
        // Each transfer entry opens a dialog whose title belongs to its direction.
        assertEquals("迁出账户到其他设备", dialogTitleAfter(settings, R.id.txt_account_trans_from));
        assertEquals("转入账号", ((TextView) settings.findViewById(R.id.txt_account_trans_to)).getText().toString());
        assertEquals("从其他设备迁入账户", dialogTitleAfter(settings, R.id.txt_account_trans_to));
    }

    @Test
    public void aboutShowsTheVersionAndCopyrightTheCommonTextOfTypeOne() throws Exception {
        putRows("BB_CommonText", "[{\"type\":0,\"onLine\":true,\"content\":\"Privacy\"},"
                + "{\"type\":1,\"onLine\":false,\"content\":\"Old copyright\"},"
                + "{\"type\":1,\"onLine\":true,\"content\":\"Copyright of {$App}\"}]");
        Activity settings = openSettings();

        settings.findViewById(R.id.txt_about).performClick();
        Intent intent = nextStarted();
        assertEquals(X_AboutActivity.class.getName(), intent.getComponent().getClassName());
        Activity about = Robolectric.buildActivity(X_AboutActivity.class, intent).setup().get();
        // The about page shows the version text in exactly this form.
        assertEquals("V1.0-[google-play]", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());

        settings.findViewById(R.id.txt_copyright).performClick();
        intent = nextStarted();
        assertEquals(X_CopyRightActivity.class.getName(), intent.getComponent().getClassName());
        final Activity copyright = Robolectric.buildActivity(X_CopyRightActivity.class, intent).setup().get();
        final TextView tip = (TextView) copyright.findViewById(R.id.txt_tip);
        // The script mode is traditional unless the user switched it, and the page follows it.
        final String expected = "Copyright of " + ContentUtils.s2t(settings.getString(R.string.app_name));
        // {$App} must be replaced by the app name, and the offline row and the type 0 row must be
        // left out.
        idleUntil(() -> expected.equals(tip.getText().toString()), 5000);
    }
}
