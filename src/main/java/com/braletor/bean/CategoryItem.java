package com.braletor.bean;

import java.io.Serializable;

public class CategoryItem implements Serializable {
   public int srcType;
   public int id;
   public String name;

    /**
     * Package-private, so only code in com.braletor.bean, such as CategoryData, can call it.
     */
    CategoryItem(int srcType, int id, String name) {
        this.id = id;
        this.srcType = srcType;
        this.name = name;
    }
}
