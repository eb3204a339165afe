/*
 * Checks that the privacy and help screens, each started by an intent naming its class, show the
 * matching text from the "BB_CommonText" table.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.braletor.AppTestBase;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class X_PrivacyRightActivityTest extends AppTestBase {

    /** Opens the screen that the manifest gives for an intent naming the class, and waits for its text. */
    private static void assertShows(String className, final String text) throws Exception {
        // The class started is the one the manifest resolves the intent to, which need not be the
        // named class, so the test runs the screen the app would run.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), className);
        ResolveInfo declared = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(className + " is not in the manifest", declared);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(declared.activityInfo.name);
        final TextView tip = (TextView) Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.txt_tip);
        // The text is polled, since the screen fills it only after its table query answers.
        idleUntil(() -> text.equals(tip.getText().toString()), 5000);
    }

    @Test
    public void privacyAndHelpPagesOpenByIntentWithTheirOwnText() throws Exception {
        // The privacy screen must pick the type 0 row that is online and skip the offline one. The
        // help screen must show the type -1 row with its tags removed, giving "Help text".
        putRows("BB_CommonText", "[{\"type\":1,\"onLine\":true,\"content\":\"Copyright\"},"
                + "{\"type\":0,\"onLine\":false,\"content\":\"Old privacy policy\"},"
                + "{\"type\":0,\"onLine\":true,\"content\":\"Privacy policy\"},"
                + "{\"type\":-1,\"onLine\":true,\"content\":\"<b>Help</b> text\"}]");

        assertShows("com.braletor.ui.X_PrivacyRightActivity", "Privacy policy");
        assertShows("com.braletor.ui.X_HelpActivity", "Help text");
    }
}
