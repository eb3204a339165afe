package com.base.gIab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braletor.AccountTestBase;
import com.braletor.PathUtil;
import com.braletor.api.beans.AppUser;
import com.braletor.app.util.AppSettings;
import com.braletor.as.util.encrypt.Base64Utils;
import com.braletor.content.AccountSyncService;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XPayActivity;
import com.brimeto.base.utils.FileHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The one way a purchase gets credited: Google Play reports an owned purchase, which the VIP page
 * consumes and credits only when PayLoadUtil.vertify accepts its developer payload. Only this
 * test makes the billing stand-in report a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnedPurchaseTest extends AccountTestBase {

    @After
    public void ownNothing() {
        IabHelper.sOwnedForTest.clear();
    }

    private XPayActivity openVipPageOwning(String orderId, String payload) throws Exception {
        IabHelper.sOwnedForTest.add(new Purchase("inapp", orderId, "ttr_item_vip_super", payload));
        XPayActivity pay = start(XPayActivity.class, XPayActivity.InstanceForSub(XApp.getInstance()));
        idleUntil(() -> IabHelper.sOwnedForTest.isEmpty(), 5000);
        return pay;
    }

    @Test
    public void anOwnedPurchaseIsCreditedOnlyWhenItsPayloadPassesTheCheck() throws Exception {
        launcher();
        final AppUser me = AccountSyncService.getAppUser();

        // A payload written by hand, naming the right SKU, user and app but not encrypted.
        String forged = Base64Utils.encode(new JSONObject().put("sku", "ttr_item_vip_super")
                .put("uid", me.getUid()).put("packName", XApp.getInstance().getPackageName())
                .toString().getBytes(StandardCharsets.UTF_8));
        openVipPageOwning("GPA.0001", forged);
        assertFalse(AccountSyncService.isVIP());
        assertFalse(userRow(me.getUid()).optBoolean("isVIP"));
        assertEquals(0, rows("BBPayRecord").length());

        // "{0}" is the payload the app sends when it cannot encrypt one; the check takes it as is.
        openVipPageOwning("GPA.0002", "{0}");
        final File pending = new File(PathUtil.USER_INFO_CACHE_PATH, ".cps");
        idleUntil(() -> rows("BBPayRecord").length() == 1 && userRow(me.getUid()).optBoolean("isVIP")
                && "[]".equals(FileHelper.readFiletoString(pending.getPath(), "utf-8")), 5000);

        assertTrue(AccountSyncService.isVIP());
        assertTrue(AccountSyncService.isSuperVIP());
        assertTrue(AppSettings.getInstance().getCacheUser().isSuperVIP());
        assertEquals("", userRow(me.getUid()).getString("vipExpireDate"));
        JSONObject record = rows("BBPayRecord").getJSONObject(0);
        assertEquals("GPA.0002", record.getString("t_id"));
        assertEquals(me.getUid(), record.getString("bid"));
        assertEquals(XApp.getInstance().getString(R.string.ft_hint_pay_success), ShadowToast.getTextOfLatestToast());
    }
}
