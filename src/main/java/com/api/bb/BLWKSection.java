/*
 * Section of novels delivered as raw JSON in strContent and turned into dataList on demand by
 * load.
 */
package com.api.bb;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

public class BLWKSection implements Serializable {
    public int id;
    public String title;
    public String strContent;
    public List<BBNovel> dataList = new LinkedList<>();

    /**
     * Returns true at once when strContent is empty, including after a successful load has cleared
     * it. Otherwise it appends the parsed novels and returns whether dataList now holds any. After
     * a parse error strContent is kept, so the next call parses again.
     */
    public boolean load() {
        if (TextUtils.isEmpty(strContent)) return true;

        try {
            Type type = new TypeToken<List<BBNovel>>() {
            }.getType();
            dataList.addAll((List<BBNovel>) new Gson().fromJson(strContent, type));
            strContent = null;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return !dataList.isEmpty();
    }
}
