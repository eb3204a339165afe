/*
 * Resolves the app's launch intent, checks that it points at XWFrameActivity, and starts that
 * activity to see the bundled book on the shelf and the guest account in the drawer header.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.braletor.AppTestBase;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.read.R;
import com.braletor.widget.FTGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsTheShelfWithTheBundledBook() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is looked up from the intent's component name rather than taken as
        // given.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        assertEquals(XWFrameActivity.class, launcher);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling the main looper runs the work the activity posted during setup before the shelf
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        FTGridView shelf = (FTGridView) activity.findViewById(R.id.gv_shelf);
        assertEquals(1, shelf.getAdapter().getCount());
        TextView name = (TextView) shelf.getAdapter().getView(0, null, shelf).findViewById(R.id.wgt_bookshelf_item_name_view);
        assertTrue(name.getText().toString().contains("西游记"));

        // The drawer header shows the device's account as getAppUser() gives it: a guest's tier, no diamonds.
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        // The expected nickname is converted with ContentUtils.s2t when traditional mode is on, so
        // the check holds in either script.
        String guest = AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t("书童") : "书童";
        assertEquals(guest, ((TextView) header.findViewById(R.id.txt_nickName)).getText().toString());
        assertEquals(activity.getString(R.string.xw_wealth_tip, 0), ((TextView) header.findViewById(R.id.txt_wealth)).getText().toString());
    }
}
