package com.braletor.ad;

import com.api.content.BookContentFetcherCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's remote config: the JSON content of the cloud row BB_CommonText of type 8, read with
 * Gson and kept in AppSettings. A key the JSON leaves out keeps the default given here, so
 * newDefault() is the config of an install that has not fetched one yet.
 */
public class MXRConfig {

    /**
     * Source types whose book tables a search goes through, in this order, when the config names
     * none.
     */
    private static final List<Integer> DEFAULT_SEARCH_SRC_TYPES = Arrays.asList(4, 3, 5, 7, 9, 19, 21, 17, 18, 16);

    /**
     * Master ad switch: no ad of any place shows while it is off.
     */
    public boolean showADGlobal = true;
    public boolean showReadBannerAd = true;
    public boolean showReadInterAd = true;
    public boolean showSearchBannerAd = true;
    public boolean showDetilBannerAd = true;
    public boolean showFrameTopBannerAd = true;
    public boolean showTaleInterAd = true;

    /**
     * Diamonds that one ad-free membership costs.
     */
    public int vip1Price = 500;

    /**
     * Source types whose books are free to download.
     */
    public List<Integer> freeSrcTypes = new ArrayList<Integer>();

    /**
     * Cloud book tables that a title or author search goes through, in order.
     */
    public List<String> searchTables;

    /**
     * Review flag: the app runs in verify mode while it is set.
     */
    public boolean tFlag = false;
    /**
     * The app also runs in verify mode until the book store has been opened this many times.
     */
    public int maxStoreCnt = 0;

    public static MXRConfig newDefault() {
        return new MXRConfig();
    }

    public boolean isShowADGlobal() {
        return showADGlobal;
    }

    public boolean isShowReadBannerAd() {
        return showADGlobal && showReadBannerAd;
    }

    public boolean isShowReadInterAd() {
        return showADGlobal && showReadInterAd;
    }

    public boolean isShowSearchBannerAd() {
        return showADGlobal && showSearchBannerAd;
    }

    public boolean isShowDetilBannerAd() {
        return showADGlobal && showDetilBannerAd;
    }

    public boolean isShowFrameTopBannerAd() {
        return showADGlobal && showFrameTopBannerAd;
    }

    public boolean isShowTaleInterAd() {
        return showADGlobal && showTaleInterAd;
    }

    public boolean isFreeBook(int srcType) {
        return freeSrcTypes != null && freeSrcTypes.contains(srcType);
    }

    /**
     * Never empty: without tables in the config, the book tables of every registered source.
     */
    public List<String> getSearchTables() {
        List<String> tables = new ArrayList<String>();
        if (searchTables != null) {
            for (String table : searchTables) {
                if (table != null && !table.trim().isEmpty()) {
                    tables.add(table.trim());
                }
            }
        }
        if (tables.isEmpty()) {
            for (int srcType : DEFAULT_SEARCH_SRC_TYPES) {
                tables.add(BookContentFetcherCollection.getBBookNameBySourceType(srcType));
            }
        }
        return tables;
    }
}
