/*
 * Robolectric tests for the account features of the launcher drawer: syncing from the header,
 * exchanging diamonds for ad removal, the rate-us reward offered before downloads, the rate entry,
 * and ad places controlled by cloud config. Each test seeds store tables through AccountTestBase,
 * drives the UI, then checks the in-memory user from AccountSyncService, the cached user in
 * AppSettings, and the store rows. Dialogs are found by the views they contain through shownWith,
 * and toasts through ShadowToast.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.braletor.AccountTestBase;
import com.braletor.api.beans.AppUser;
import com.braletor.app.util.AppSettings;
import com.brimeto.base.rank.BaseBook;
import com.braletor.content.AccountSyncService;
import com.api.bb.XWorkFavBook;
import com.braletor.read.R;
import com.braletor.widget.FTGridView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The account parts of the launcher's drawer: exchange, rating, the rate-us reward and ads. */
@RunWith(RobolectricTestRunner.class)
public class XWFrameActivityAccountTest extends AccountTestBase {

    /**
     * Read on each call rather than kept, so each assertion sees the user AccountSyncService holds
     * at that moment.
     */
    private static AppUser me() {
        return AccountSyncService.getAppUser();
    }

    /**
     * Formats the string resource with the args, parses it as HTML and keeps only the text, which
     * is how toasts and the wealth label show it.
     */
    private static String html(int stringId, Object... args) {
        return Html.fromHtml(String.format(XApp.getInstance().getString(stringId), args)).toString();
    }

    /** Taps the account in the drawer's header and waits for the sync to end. */
    private static void syncFromTheDrawer(XWFrameActivity frame) throws Exception {
        // Resetting first keeps the wait below from matching an ok toast left by an earlier sync.
        ShadowToast.reset();
        NavigationView nav = (NavigationView) frame.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.v_account).performClick();
        idleUntil(() -> XApp.getInstance().getString(R.string.xw_sync_account_ok)
                .equals(ShadowToast.getTextOfLatestToast()), 5000);
        settleStore();
    }

    @Test
    public void aSyncThatFindsNoCloudRowSaysItFailedAndClosesItsDialog() throws Exception {
        XWFrameActivity frame = launcher();
        // An empty AppUser table means the sync finds no row for the user.
        putRows("AppUser", "[]");
        ShadowToast.reset();
        NavigationView nav = (NavigationView) frame.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.v_account).performClick();
        idleUntil(() -> XApp.getInstance().getString(R.string.xw_sync_account_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The loading dialog must be closed after the failure.
        assertFalse(frame.isShowingLoading());
    }

    /** The dialogs shown so far that hold all these views. */
    private static List<Dialog> shownWith(int... viewIds) {
        // ShadowDialog lists every dialog shown during the test in show order, including ones
        // since closed. A dialog matches only if every id is found, so with no ids every shown
        // dialog matches.
        List<Dialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            boolean all = true;
            for (int id : viewIds) {
                // Using &= instead of breaking keeps checking the remaining ids; the result is the
                // same.
                all &= dialog.findViewById(id) != null;
            }
            if (all) {
                found.add(dialog);
            }
        }
        return found;
    }

    private static String drawerWealth(XWFrameActivity frame) {
        NavigationView nav = (NavigationView) frame.findViewById(R.id.nav_view);
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.txt_wealth)).getText().toString();
    }

    @Test
    public void exchangeFromTheDrawerTakesTheVipPriceInDiamondsForAdRemoval() throws Exception {
        XWFrameActivity frame = launcher();
        String uid = me().getUid();
        // The exchange costs vip1Price diamonds. For example, with a price of 100 the user first
        // holds 99, which is refused, then 100, which leaves 0.
        int price = XApp.getInstance().getAppConfig().vip1Price;

        putMyCloudRow(new JSONObject().put("diamonds", price - 1));
        syncFromTheDrawer(frame);
        assertEquals(html(R.string.xw_wealth_tip, price - 1), drawerWealth(frame));
        tapDrawerItem(frame, R.id.nav_exchange_vip);
        // A short balance gives only a toast naming the price, opens no dialog with txt_vip and
        // spends nothing.
        assertEquals(html(R.string.xw_diamond_not_enough, price), ShadowToast.getTextOfLatestToast());
        assertTrue(shownWith(R.id.txt_vip).isEmpty());
        assertEquals(price - 1, me().getDiamonds());

        putMyCloudRow(new JSONObject().put("diamonds", price));
        syncFromTheDrawer(frame);
        tapDrawerItem(frame, R.id.nav_exchange_vip);
        // The first dialog holding txt_vip is the exchange dialog; tapping txt_vip confirms.
        shownWith(R.id.txt_vip).get(0).findViewById(R.id.txt_vip).performClick();
        assertEquals(html(R.string.xw_hint_exchange_vip_success_tip, price), ShadowToast.getTextOfLatestToast());
        settleStore();

        // Both the in-memory user and the cached user must show the exchange. It sets removeADFlag
        // but not VIP.
        for (AppUser user : new AppUser[]{me(), AppSettings.getInstance().getCacheUser()}) {
            assertEquals(0, user.getDiamonds());
            assertTrue(user.removeADFlag);
            assertFalse(user.isVIP());
        }
        assertTrue(AccountSyncService.isHideAD());
        // The store row is updated as well, after settleStore.
        JSONObject row = userRow(uid);
        assertEquals(0, row.getInt("diamonds"));
        assertTrue(row.getBoolean("removeADFlag"));
    }

    @Test
    public void rateUsRewardGivesHundredDiamondsOnceAndUnlocksDownloads() throws Exception {
        XWFrameActivity frame = launcher();
        final String uid = me().getUid();
        // The reward-ad prompt waits for a ready ad; the ad stand-in never has one.
        assertTrue(shownWith(R.id.txt_reward, R.id.txt_cancel).isEmpty());

        FTGridView shelf = (FTGridView) frame.findViewById(R.id.gv_shelf);
        // The first shelf item serves as the book whose download triggers the prompt.
        BaseBook book = BaseBook.createFavBook((XWorkFavBook) shelf.getAdapter().getItem(0));
        frame.startDownloadBook(book);
        // While the user has not rated, a download shows the rate dialog, which is recognised by
        // txt_reward plus btn_cancel.
        assertEquals(1, shownWith(R.id.txt_reward, R.id.btn_cancel).size());
        Dialog rate = shownWith(R.id.txt_reward, R.id.btn_cancel).get(0);
        assertTrue(rate.isShowing());
        assertEquals(frame.getString(R.string.hint_rate_us),
                ((TextView) rate.findViewById(R.id.txt_reward)).getText().toString());
        rate.findViewById(R.id.txt_reward).performClick();

        // Tapping the reward opens the market page for this package and grants 100 diamonds
        // locally at once. The store row is written later, so it is awaited.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + frame.getPackageName(), market.getDataString());
        assertEquals(100, me().getDiamonds());
        assertTrue(me().rateUsFlag);
        assertTrue(AppSettings.getInstance().getRateUs());
        idleUntil(() -> userRow(uid).getInt("diamonds") == 100 && userRow(uid).getBoolean("rateUsFlag"), 5000);

        frame.startDownloadBook(book);
        // The count is still 1, so no new prompt appeared once the user had rated.
        assertEquals(1, shownWith(R.id.txt_reward, R.id.btn_cancel).size());

        XWFrameActivity.doShowRateUpWithRewardTipDialog(frame);
        // Index 1 is the dialog forced just above; a second tap leaves the diamonds at 100, so the
        // reward is paid only once.
        shownWith(R.id.txt_reward, R.id.btn_cancel).get(1).findViewById(R.id.txt_reward).performClick();
        assertEquals(100, me().getDiamonds());
    }

    @Test
    public void rateFromTheDrawerRecordsTheRateStateLocallyAndInTheStore() throws Exception {
        XWFrameActivity frame = launcher();
        // Precondition: the rate tip is still on before the tap.
        assertTrue(XApp.getInstance().isShowRateUsTip());

        tapDrawerItem(frame, R.id.nav_rate);

        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + frame.getPackageName(), market.getDataString());
        assertFalse(XApp.getInstance().isShowRateUsTip());
        assertTrue(AppSettings.getInstance().isUserHasRateUs());
        // The UserAppState row is written asynchronously; exactly one must appear.
        idleUntil(() -> rows("UserAppState").length() == 1, 5000);
        JSONObject row = rows("UserAppState").getJSONObject(0);
        assertTrue(row.getBoolean("rateState"));
        assertTrue(AppSettings.getInstance().getLocalAppStats().rateState);
        // The local stats keep the objectId of the store row that was created.
        assertEquals(row.getString("objectId"), AppSettings.getInstance().getLocalAppStats().getObjectId());
    }

    @Test
    public void bannerAdPlacesFollowTheCloudConfig() throws Exception {
        XWFrameActivity frame = launcher();
        tapDrawerItem(frame, R.id.nav_read_history);
        // With the default config, the history screen shows its banner container.
        assertEquals(View.VISIBLE, startNext(X_XWHistoryActivity.class).findViewById(R.id.ad_container).getVisibility());

        // A type-8 online row whose content is JSON that turns showADGlobal off.
        putRows("BB_CommonText", "[{\"objectId\":\"cfg\",\"type\":8,\"onLine\":true,"
                + "\"content\":\"{\\\"showADGlobal\\\":false}\"}]");
        XWFrameActivity again = launcher();
        // A fresh launcher fetches the config; the test waits until the stored ADC reflects it.
        idleUntil(() -> !AppSettings.getInstance().getADC().isShowADGlobal(), 5000);
        // The app reads its stored config when it starts.
        XApp.getInstance().loadAppConfig();
        tapDrawerItem(again, R.id.nav_read_history);
        // After the reload, the same screen hides the container.
        assertEquals(View.GONE, startNext(X_XWHistoryActivity.class).findViewById(R.id.ad_container).getVisibility());
    }
}
