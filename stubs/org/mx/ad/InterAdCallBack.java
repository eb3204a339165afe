// Stand-in for the app maker's ad SDK (org.mx.ad), which no registry serves: told when an
// interstitial ad is shown and when it is closed. The stand-in never shows one.
package org.mx.ad;

public interface InterAdCallBack {
    void onAdShow();

    void onAdClose();
}
