/*
 * Serializable category list for one srcType and channel. Items come from addNewCateogry, stamped
 * with this srcType, or from load, which parses content as a JSON array of CategoryItem.
 */
package com.braletor.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CategoryData implements Serializable {
    public int srcType;
    public String channelName;
    public List<CategoryItem> data = new ArrayList<>();

    public CategoryData(int srcType, String channelName) {
        this.srcType = srcType;
        this.channelName = channelName;
    }

    public void addNewCateogry(int id, String name) {
        data.add(new CategoryItem(srcType, id, name));
    }

    public String content;

    public void load() {
        Type type = new TypeToken<List<CategoryItem>>() {
        }.getType();
        // Gson gives null for null or empty content, which adds nothing; parsed items keep the
        // srcType from the JSON, not this object's.
        List<CategoryItem> list = new Gson().fromJson(content, type);
        if (list != null) {
            if (data == null) {
                data = new ArrayList<>();
            }
            data.addAll(list);
        }

        // Cleared after use; items are appended, so each load with new content adds to data.
        content = null;

    }
}
