// Stand-in for Google Mobile Ads (play-services-ads), which no registry serves: there is no ad
// service to set up, so initialize() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
