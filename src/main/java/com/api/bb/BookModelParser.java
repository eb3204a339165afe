package com.api.bb;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsing rules of one content source: where its pages live and how a chapter page's text is
 * found. Read from JSON (the shipped parsers.json or the server's /getParser list), then load().
 */
public class BookModelParser {
    /**
     * Source type, the "type" of the fetcher registered under it in BookContentFetcherCollection.
     */
    public int srcType;
    /**
     * Site root that fetchers join paths onto, as given (source 21 joins book ids on with no
     * slash of its own, so its root ends with one).
     */
    public String baseUrl;
    /**
     * jsoup selector of the element holding a chapter's text.
     */
    public String divkey;
    /**
     * Literal strings cut from the chapter HTML before its tags are turned into text.
     */
    public List<String> replaceKey;

    /**
     * Puts the fields read from JSON into the form the fetchers use: they join baseUrl as is and
     * walk replaceKey without a null check, so an omitted list becomes an empty one.
     */
    public void load() {
        if (baseUrl != null) {
            baseUrl = baseUrl.trim();
        }
        if (divkey != null) {
            divkey = divkey.trim();
        }
        if (replaceKey == null) {
            replaceKey = new ArrayList<String>();
        }
    }
}
