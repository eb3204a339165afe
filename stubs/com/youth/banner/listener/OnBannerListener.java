package com.youth.banner.listener;

/**
 * Stand-in for the youth Banner library (com.youth.banner), which no registry serves:
 * told the index, in the banner's data, of the page that was tapped.
 */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
