/*
 * Robolectric tests for the VIP purchase page. The first opens it from the launcher drawer, checks
 * the header-plus-two-SKU list, taps a buy button and checks that the account flags, diamonds, the
 * user's store row and the BBPayRecord table are all unchanged. The second seeds help texts in the
 * store and checks that the help button opens a screen showing only the online type-2 text, with
 * the app name filled in. Helpers from AccountTestBase drive the screens and read the store.
 */
package com.braletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.braletor.AccountTestBase;
import com.braletor.api.beans.AppUser;
import com.braletor.api.util.ContentUtils;
import com.braletor.content.AccountSyncService;
import com.braletor.read.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import space.sye.z.library.RefreshRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class XPayActivityTest extends AccountTestBase {

    /** The rows the VIP page shows, once laid out: its header, then one row per SKU. */
    private static RecyclerView list(XPayActivity pay) {
        // Advancing the main looper by 100 ms lets posted layout and adapter work run, so the
        // child views match the adapter before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // real() unwraps the RefreshRecyclerView to the inner RecyclerView whose children are the
        // rows.
        return ((RefreshRecyclerView) pay.findViewById(R.id.recyclerView)).real();
    }

    /**
     * Reads txt_title from laid-out children only, in screen order, and skips rows without that
     * view, such as the header. With a header and two SKUs the result has two entries.
     */
    private static List<String> skuTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.txt_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void vipPageFromTheDrawerListsTheSkusAndAnUnpaidPurchaseCreditsNothing() throws Exception {
        XWFrameActivity frame = launcher();
        AppUser me = AccountSyncService.getAppUser();
        // The whole row is kept as a string so that the later comparison catches a change to any
        // field.
        String rowBefore = userRow(me.getUid()).toString();

        tapDrawerItem(frame, R.id.nav_vip);
        final XPayActivity pay = startNext(XPayActivity.class);
        // Each poll calls list(pay), which also idles the looper for 100 ms. Three items are the
        // header plus two SKUs, awaited for up to 5000 ms.
        idleUntil(() -> list(pay).getAdapter().getItemCount() == 3, 5000);
        RecyclerView list = list(pay);
        assertEquals(3, list.getChildCount());
        assertEquals("[ttr_item_vip_super, ttr_item_remove_ad]", skuTitles(list).toString());
        // Child 2 is the second SKU row, whose title is ttr_item_remove_ad.
        TextView removeAdDesc = (TextView) list.getChildAt(2).findViewById(R.id.txt_description);
        // The expected text goes through ContentUtils.s2t because the row shows it converted.
        assertEquals(ContentUtils.s2t("永久性清除广告"), removeAdDesc.getText().toString());

        // Buying: the billing stand-in ends every purchase flow unpaid.
        list.getChildAt(1).findViewById(R.id.btn_state_button).performClick();
        // 500 ms lets the purchase flow's posted callbacks end before the state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertFalse(AccountSyncService.isVIP());
        assertFalse(AccountSyncService.isHideAD());
        assertEquals(0, me.getDiamonds());
        assertEquals(rowBefore, userRow(me.getUid()).toString());
        // No pay record may be written for a flow that ended unpaid.
        assertEquals(0, rows("BBPayRecord").length());
        // The page stays open after the unpaid purchase.
        assertFalse(pay.isFinishing());
    }

    @Test
    public void helpLinkShowsTheOnlineVipHelpText() throws Exception {
        // Only t3 is both online and type 2. t1 fails on onLine and t2 fails on type, so the
        // assertion proves both filters.
        putRows("BB_CommonText", "["
                + "{\"objectId\":\"t1\",\"type\":2,\"onLine\":false,\"content\":\"withdrawn help\"},"
                + "{\"objectId\":\"t2\",\"type\":1,\"onLine\":true,\"content\":\"copyright\"},"
                + "{\"objectId\":\"t3\",\"type\":2,\"onLine\":true,\"content\":\"<b>{$App}</b> VIP help\"}]");
        // Starts the page directly with the intent that InstanceForSub builds, without going
        // through the drawer.
        XPayActivity pay = start(XPayActivity.class, XPayActivity.InstanceForSub(XApp.getInstance()));

        pay.findViewById(R.id.btn_help).performClick();
        final MXVIPHelpActivity help = startNext(MXVIPHelpActivity.class);
        final TextView tip = (TextView) help.findViewById(R.id.txt_tip);
        // The tip is filled in asynchronously, so the test waits up to 5000 ms for the text to
        // appear.
        idleUntil(() -> tip.getText().toString().contains("VIP help"), 5000);

        String appName = ContentUtils.s2t(help.getString(R.string.app_name));
        // {$App} becomes the s2t-converted app name, and the bold markup does not appear in the
        // plain text.
        assertEquals(appName + " VIP help", tip.getText().toString());
        assertTrue(View.VISIBLE == tip.getVisibility());
    }
}
