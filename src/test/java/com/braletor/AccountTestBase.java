package com.braletor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.text.TextUtils;


import com.braletor.api.beans.AppUser;
import com.braletor.content.AccountSyncService;
import com.braletor.read.R;
import com.braletor.ui.XWFrameActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the account, VIP and diamond tests: the screens a test starts (closed again
 * after it, so none stays subscribed to the app's bus), the launcher's drawer, and the rows of
 * the Bmob stand-in's store.
 */
public abstract class AccountTestBase extends AppTestBase {

    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Starts the next screen the app asked for, which must be of this type. */
    protected <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return start(type, intent);
    }

    /** The launcher, once the start's account sync has put this device's user in the store. */
    protected XWFrameActivity launcher() throws Exception {
        XWFrameActivity frame = start(XWFrameActivity.class, new Intent(Intent.ACTION_MAIN));
        idleUntil(() -> !TextUtils.isEmpty(AccountSyncService.getAppUser().getObjectId()), 5000);
        return frame;
    }

    protected static void tapDrawerItem(XWFrameActivity frame, int itemId) {
        NavigationView nav = (NavigationView) frame.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
    }

    /** The store's AppUser row of this uid; fails when there is none. */
    protected static JSONObject userRow(String uid) throws Exception {
        JSONArray users = rows("AppUser");
        for (int i = 0; i < users.length(); i++) {
            if (uid.equals(users.getJSONObject(i).optString("uid"))) {
                return users.getJSONObject(i);
            }
        }
        throw new AssertionError("no AppUser row for " + uid);
    }

    /**
     * Rewrites this device's cloud row (the one the start's sync saved) with the given fields, as
     * the account's other devices would have left it.
     */
    protected static void putMyCloudRow(JSONObject fields) throws Exception {
        AppUser me = AccountSyncService.getAppUser();
        JSONObject row = userRow(me.getUid());
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            row.put(key, fields.get(key));
        }
        putRows("AppUser", new JSONArray().put(row).toString());
    }
}
