package com.braletor.ad;

import com.braletor.ui.XApp;
import com.braletor.ui.XWFrameActivity;

/**
 * How often the reader shows an interstitial: one after every INTER_AD_CHAPTER_GAP chapter turns
 * (forward or back), when the remote config allows reading interstitials. Opening a book starts
 * the count again.
 */
public class ReadAdHelper {

    public static final int INTER_AD_CHAPTER_GAP = 5;

    private int chapterTurns = 0;

    public synchronized void nextChapter() {
        chapterTurns++;
    }

    public synchronized void preChapter() {
        chapterTurns++;
    }

    public synchronized void reset() {
        chapterTurns = 0;
    }

    public synchronized boolean isShowInterAd() {
        return chapterTurns >= INTER_AD_CHAPTER_GAP
                && XApp.getInstance().getAppConfig().isShowReadInterAd();
    }

    /**
     * Shows the interstitial if one is due, and starts the count again; false when none was due.
     */
    public synchronized boolean showInterAd() {
        if (!isShowInterAd()) {
            return false;
        }
        chapterTurns = 0;
        XWFrameActivity.showInterAD();
        return true;
    }
}
