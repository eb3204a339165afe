/*
 * Drives the account entries of the settings screen, opened from the drawer, against cloud rows
 * stored with putMyCloudRow and putRows. Sync is expected to copy diamonds, VIP expiry and both
 * flags onto the current user and onto the cached user alike. Moving an account here needs a
 * six-character code that matches a stored BBTransCode row. The old device's balance and VIP then
 * pass to this user, the code row is removed and both AppUser rows take this user's uid. Moving an
 * account out keeps one code row per user, and the latest code replaces the earlier one.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.braletor.AccountTestBase;
import com.braletor.api.beans.AppUser;
import com.braletor.app.util.AppSettings;
import com.braletor.content.AccountSyncService;
import com.braletor.read.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jack.com.verificationcodeview.view.IdentifyingCodeView;

@RunWith(RobolectricTestRunner.class)
public class X_SettingsActivityAccountTest extends AccountTestBase {

    /**
     * The current user as AccountSyncService reports it.
     */
    private static AppUser me() {
        return AccountSyncService.getAppUser();
    }

    private X_SettingsActivity settingsFromTheDrawer() throws Exception {
        // Starting from the launcher and tapping the drawer's setting item follows the way a user
        // reaches the screen. startNext then takes the settings activity that the tap started.
        XWFrameActivity frame = launcher();
        tapDrawerItem(frame, R.id.nav_setting);
        return startNext(X_SettingsActivity.class);
    }

    /** Taps a transfer entry, types the code into its dialog and confirms. */
    private static void enterTransferCode(X_SettingsActivity settings, int entryId, String code) {
        // Clearing toasts first means toastIs only sees the toast that this entry raises.
        ShadowToast.reset();
        settings.findViewById(entryId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((IdentifyingCodeView) dialog.findViewById(R.id.icv)).setText(code);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    private static boolean toastIs(int stringId) {
        // Compares the text of the latest toast with a string resource, so it stays false while no
        // toast has shown.
        return XApp.getInstance().getString(stringId).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncTakesTheCloudAccountsDiamondsVipAndFlags() throws Exception {
        X_SettingsActivity settings = settingsFromTheDrawer();
        Calendar in30Days = Calendar.getInstance();
        in30Days.add(Calendar.DAY_OF_YEAR, 30);
        // The expiry is 30 days ahead in eight-digit yyyyMMdd form, so the user should count as
        // VIP after sync.
        String expiry = new SimpleDateFormat("yyyyMMdd").format(in30Days.getTime());
        putMyCloudRow(new JSONObject().put("diamonds", 300).put("isVIP", true).put("vipExpireDate", expiry)
                .put("rateUsFlag", true).put("removeADFlag", true));

        settings.findViewById(R.id.txt_account_sync).performClick();
        idleUntil(() -> toastIs(R.string.xw_sync_account_ok), 5000);

        // Both the user from AccountSyncService and the one cached by AppSettings must carry the
        // cloud values.
        for (AppUser user : new AppUser[]{me(), AppSettings.getInstance().getCacheUser()}) {
            assertEquals(300, user.getDiamonds());
            assertEquals(expiry, user.getStrVipExpireDate());
            assertTrue(user.rateUsFlag);
            assertTrue(user.removeADFlag);
        }
        assertTrue(AccountSyncService.isVIP());
    }

    @Test
    public void accountMovesHereWithATransferCodeOfSixOrMoreCharacters() throws Exception {
        X_SettingsActivity settings = settingsFromTheDrawer();
        String uid = me().getUid();
        // Stores two AppUser rows. One is this device's user; the other is an old phone's, with
        // 800 diamonds, VIP with an empty expiry date, and removeADFlag set.
        putRows("AppUser", new JSONArray().put(userRow(uid)).put(new JSONObject().put("objectId", "oldphone01")
                .put("uid", "BBID:OLDPHONE").put("diamonds", 800).put("isVIP", true).put("vipExpireDate", "")
                .put("removeADFlag", true)).toString());
        // The code AB12CD points at the old phone's BID.
        putRows("BBTransCode", "[{\"objectId\":\"code000001\",\"BID\":\"BBID:OLDPHONE\",\"transCode\":\"AB12CD\",\"date\":1}]");

        // A five-character code gets the invalid-code toast. The code row stays and the balance is
        // still 0.
        enterTransferCode(settings, R.id.txt_account_trans_to, "AB12C");
        assertTrue(toastIs(R.string.xw_tip_trans_code_invalided));
        // settleStore runs before rows are read back.
        settleStore();
        assertEquals(1, rows("BBTransCode").length());
        assertEquals(0, me().getDiamonds());

        enterTransferCode(settings, R.id.txt_account_trans_to, "AB12CD");
        // The matching six-character code succeeds.
        idleUntil(() -> toastIs(R.string.xw_trans_success), 5000);
        settleStore();

        for (AppUser user : new AppUser[]{me(), AppSettings.getInstance().getCacheUser()}) {
            assertEquals(800, user.getDiamonds());
            // VIP with an empty expiry date comes across as super VIP.
            assertTrue(user.isSuperVIP());
            assertTrue(user.removeADFlag);
        }
        // The used code row is deleted.
        assertEquals(0, rows("BBTransCode").length());
        JSONArray users = rows("AppUser");
        assertEquals(2, users.length());
        for (int i = 0; i < users.length(); i++) {
            JSONObject row = users.getJSONObject(i);
            // Both rows now carry this user's uid. The old phone's row is emptied of diamonds and
            // VIP, and the other row holds them.
            assertEquals(uid, row.getString("uid"));
            if ("oldphone01".equals(row.getString("objectId"))) {
                assertEquals(0, row.getInt("diamonds"));
                assertFalse(row.getBoolean("isVIP"));
            } else {
                assertEquals(800, row.getInt("diamonds"));
                assertTrue(row.getBoolean("isVIP"));
            }
        }
    }

    @Test
    public void transferCodeFromThisDeviceIsKeptUnderItsUser() throws Exception {
        X_SettingsActivity settings = settingsFromTheDrawer();
        String uid = me().getUid();

        // The move-out entry also rejects a five-character code.
        enterTransferCode(settings, R.id.txt_account_trans_from, "XY34Z");
        assertTrue(toastIs(R.string.xw_tip_trans_code_invalided));

        enterTransferCode(settings, R.id.txt_account_trans_from, "XY34ZW");
        idleUntil(() -> toastIs(R.string.xw_tip_trans_from_success), 5000);
        // A second code from the same user.
        enterTransferCode(settings, R.id.txt_account_trans_from, "QQ56RR");
        idleUntil(() -> toastIs(R.string.xw_tip_trans_from_success), 5000);

        JSONArray codes = rows("BBTransCode");
        // Only one code row remains, under this user's uid as BID and holding the later code. A
        // new code replaces the earlier one rather than adding a row.
        assertEquals(1, codes.length());
        assertEquals(uid, codes.getJSONObject(0).getString("BID"));
        assertEquals("QQ56RR", codes.getJSONObject(0).getString("transCode"));
    }
}
