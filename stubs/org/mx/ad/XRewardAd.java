// Stand-in for the app maker's ad SDK (org.mx.ad), which no registry serves: a rewarded video
// ad. No ad service is reachable, so load() never gets an ad, the onRewardReady callbacks are
// never called (and not kept), and show() shows nothing.
package org.mx.ad;

import android.app.Activity;

public class XRewardAd {

    public interface onRewardReady {
        void onRewardReady();
    }

    public XRewardAd(Activity activity) {
    }

    public void addCallBack(onRewardReady callBack) {
    }

    public void removeCallBack(onRewardReady callBack) {
    }

    /** Asks for an ad; there is no ad service, so none arrives. */
    public void load() {
    }

    /** Shows the loaded ad; none is ever loaded. */
    public void show() {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy() {
    }
}
