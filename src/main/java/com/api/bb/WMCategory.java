/*
 * Serializable category descriptor. The constructor copies one name into both categoryName and
 * title, and the two can change separately afterwards.
 */
package com.api.bb;

import java.io.Serializable;

public class WMCategory implements Serializable {
    public int srcType;
    public String categoryName;
    public String title;
    public int cover;
    public int categoryId;

    public WMCategory(int srcType, int categoryId, String categoryName, int cover) {
        this.srcType = srcType;
        this.title = categoryName;
        this.categoryName = categoryName;
        this.cover = cover;
        this.categoryId = categoryId;
    }
}
