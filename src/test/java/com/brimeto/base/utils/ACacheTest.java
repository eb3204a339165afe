package com.brimeto.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braletor.AppTestBase;
import com.braletor.api.beans.AppUser;
import com.braletor.ui.XApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cache as the account code uses it: the device's guest user, which AccountSyncService falls
 * back to without a signed-in user, is kept in ACache so that a later start finds the same guest.
 */
@RunWith(RobolectricTestRunner.class)
public class ACacheTest extends AppTestBase {

    @Test
    public void theDevicesGuestIsKeptInTheCache() {
        AppUser guest = AppUser.getDefaultDeviceUser();
        assertTrue(guest.getUid().startsWith("BBID:"));

        AppUser cached = (AppUser) ACache.get(XApp.getInstance()).getAsObject("device_user");
        assertEquals(guest.getUid(), cached.getUid());
        assertEquals(guest.getDisplayName(), cached.getDisplayName());
    }
}
