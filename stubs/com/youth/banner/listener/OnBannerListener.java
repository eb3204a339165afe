// Stand-in for the youth Banner library (com.youth.banner), which no registry serves:
// told the index, in the banner's data, of the page that was tapped.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
