package com.api.content.blwenku;

import com.api.content.BookContentFetcherCollection;

/**
 * Category ids of source 18: an id is the name's position in
 * BookContentFetcherCollection.blwenku_SRC_CateogryIds.
 */
public final class Category {

    private Category() {
    }

    /**
     * -1 when the name is not one of the source's categories.
     */
    public static int getCategoryIdByName(String name) {
        if (name == null) {
            return -1;
        }
        return BookContentFetcherCollection.blwenku_SRC_CateogryIds.indexOf(name.trim());
    }
}
