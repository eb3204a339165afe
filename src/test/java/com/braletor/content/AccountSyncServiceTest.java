/*
 * Tests `AccountSyncService` on three paths: `mergeUser` folding a cloud user into a local one,
 * `doPaySuccess` applying purchase actions to the service's user and pushing it to the store, and
 * `doSync` pulling a cloud row whose VIP expiry decides `isVIP` and `PayUtil.isPayed`. Expiry
 * dates are yyyyMMdd strings computed from today, so results do not depend on the date of the run.
 * Tests that use the service's user first call `launcher()`.
 */
package com.braletor.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braletor.AccountTestBase;
import com.braletor.api.beans.AppUser;
import com.braletor.app.util.AppSettings;
import com.braletor.ppdata.PayUtil;
import com.braletor.ppdata.SKUConfigV2;
import com.braletor.ppdata.SKUItemV2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncServiceTest extends AccountTestBase {

    /**
     * For example `day(31)` is today plus 31 days in yyyyMMdd; `Calendar.add` rolls over month and
     * year ends.
     */
    private static String day(int fromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, fromToday);
        return new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
    }

    private static AppUser user(int diamonds, boolean vip, String expiry) {
        AppUser user = new AppUser();
        user.setDiamonds(diamonds);
        user.setVIP(vip);
        user.setVipExpireDate(expiry);
        return user;
    }

    /** The service's user; a sync or a VIP purchase replaces it with the copy it saved. */
    private static AppUser me() {
        return AccountSyncService.getAppUser();
    }

    /**
     * The asserts below read `arg1` plus `arg2` as the amount: 50 + 10 gives 60 diamonds, and 30 +
     * 1 gives 31 VIP days.
     */
    private static SKUItemV2 item(String action, int arg1, int arg2) {
        SKUItemV2 item = new SKUItemV2();
        item.action = action;
        item.arg1 = arg1;
        item.arg2 = arg2;
        return item;
    }

    @Test
    public void mergeKeepsTheHigherDiamondsTheLaterExpiryAndEitherFlag() {
        AppUser local = user(100, true, "20300101");
        // The cloud holds more diamonds and a later expiry, so both are taken and `mergeUser` is
        // expected to return true.
        assertTrue(AccountSyncService.mergeUser(user(300, true, "20350101"), local));
        assertEquals(300, local.getDiamonds());
        assertEquals("20350101", local.getStrVipExpireDate());

        local = user(500, true, "20350101");
        local.rateUsFlag = true;
        // Here the local side is already higher on both counts and keeps them; its `rateUsFlag`
        // survives a cloud without it, and `removeADFlag` stays false because neither side set it.
        AccountSyncService.mergeUser(user(300, true, "20300101"), local);
        assertEquals(500, local.getDiamonds());
        assertEquals("20350101", local.getStrVipExpireDate());
        assertTrue(local.rateUsFlag);
        assertFalse(local.removeADFlag);

        // Flags come only from the cloud side here; with empty expiry and VIP false on both sides,
        // the merge must not produce a VIP.
        AppUser cloud = user(0, false, "");
        cloud.removeADFlag = true;
        cloud.rateUsFlag = true;
        local = user(0, false, "");
        assertTrue(AccountSyncService.mergeUser(cloud, local));
        assertTrue(local.removeADFlag);
        assertTrue(local.rateUsFlag);
        assertFalse(local.isVIP());

        // A permanent membership on either side stays permanent.
        local = user(0, true, "20300101");
        // Checked both ways: permanent cloud over a dated local membership, then permanent local
        // over a dated cloud one.
        AccountSyncService.mergeUser(user(0, true, ""), local);
        assertTrue(local.isSuperVIP());
        local = user(0, true, "");
        AccountSyncService.mergeUser(user(0, true, "20350101"), local);
        assertTrue(local.isSuperVIP());

        // A null local user still reports a change, while a null cloud user reports none.
        assertTrue(AccountSyncService.mergeUser(cloud, null));
        assertFalse(AccountSyncService.mergeUser(null, local));
    }

    @Test
    public void paySuccessActionsAreSavedLocallyAndToTheStore() throws Exception {
        launcher();
        final String uid = me().getUid();
        HashMap<String, String> extra = new HashMap<>();

        AccountSyncService.doPaySuccess(item(SKUConfigV2.action_code_charge, 50, 10), extra);
        assertEquals(60, me().getDiamonds());

        AccountSyncService.doPaySuccess(item(SKUConfigV2.action_code_remove_ad, 0, 0), extra);
        assertTrue(me().removeADFlag);
        assertTrue(AccountSyncService.isHideAD());
        assertFalse(AccountSyncService.isVIP());

        AccountSyncService.doPaySuccess(item(SKUConfigV2.action_code_vip, 30, 1), extra);
        // The first VIP purchase runs 30 + 1 = 31 days from today; the second adds 31 to the
        // existing expiry, not to today, giving 62.
        assertEquals(day(31), me().getStrVipExpireDate());
        AccountSyncService.doPaySuccess(item(SKUConfigV2.action_code_vip, 31, 0), extra);
        assertEquals(day(62), me().getStrVipExpireDate());
        assertTrue(AccountSyncService.isVIP());
        assertFalse(AccountSyncService.isSuperVIP());
        // The store write is asynchronous, so the test waits until the user row shows the 62-day
        // expiry.
        idleUntil(() -> day(62).equals(userRow(uid).optString("vipExpireDate")), 5000);

        // After the permanent membership, a further dated purchase must not bring back an expiry
        // date; the stored date is expected to become empty.
        AccountSyncService.doPaySuccess(item(SKUConfigV2.action_code_vip_super, 0, 0), extra);
        AccountSyncService.doPaySuccess(item(SKUConfigV2.action_code_vip, 31, 0), extra);
        assertTrue(AccountSyncService.isSuperVIP());
        idleUntil(() -> "".equals(userRow(uid).optString("vipExpireDate")), 5000);

        JSONObject row = userRow(uid);
        assertEquals(60, row.getInt("diamonds"));
        assertTrue(row.getBoolean("removeADFlag"));
        assertTrue(row.getBoolean("isVIP"));
        AppUser cached = AppSettings.getInstance().getCacheUser();
        assertEquals(60, cached.getDiamonds());
        assertTrue(cached.removeADFlag);
        assertTrue(cached.isSuperVIP());
    }

    @Test
    public void vipFromTheCloudHoldsThroughItsExpiryDayAndNoLonger() throws Exception {
        launcher();
        assertFalse(PayUtil.isPayed("3__1001"));

        // An expiry of yesterday must not count as VIP after the sync; `settleStore` lets pending
        // store work finish before the checks.
        putMyCloudRow(new JSONObject().put("isVIP", true).put("vipExpireDate", day(-1)));
        AccountSyncService.doSync();
        idleUntil(() -> day(-1).equals(me().getStrVipExpireDate()), 5000);
        settleStore();
        assertFalse(AccountSyncService.isVIP());
        assertFalse(PayUtil.isPayed("3__1001"));

        // An expiry of today still counts, and VIP then marks a book as paid, but not an empty
        // book id.
        putMyCloudRow(new JSONObject().put("isVIP", true).put("vipExpireDate", day(0)));
        AccountSyncService.doSync();
        idleUntil(() -> day(0).equals(me().getStrVipExpireDate()), 5000);
        assertTrue(AccountSyncService.isVIP());
        assertTrue(PayUtil.isPayed("3__1001"));
        assertFalse(PayUtil.isPayed(""));
    }
}
