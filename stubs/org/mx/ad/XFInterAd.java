// Stand-in for the app maker's ad SDK (org.mx.ad), which no registry serves: an interstitial
// ad. No ad service is reachable, so no ad is ever ready: doShoawAd() shows nothing, and the
// callbacks, never told of a shown or closed ad, are not kept.
package org.mx.ad;

import android.app.Activity;

public class XFInterAd {

    public XFInterAd(Activity activity) {
    }

    public void addInterAdCallBack(InterAdCallBack callBack) {
    }

    public void removeInterAdCallBack(InterAdCallBack callBack) {
    }

    /** Shows the ad if one is ready; none ever is. */
    public void doShoawAd() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
