/*
 * Bmob object whose bookList holds a JSON array of books; load turns each object entry into a
 * BBNovel with Gson and appends it to dataList.
 */
package com.braletor.bean;

import cn.bmob.v3.BmobObject;

import com.api.bb.BBNovel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class B_H_XRecommend extends BmobObject {


    public String bookList;

    public List<BBNovel> dataList = new ArrayList<>();

    public void load() {
        JSONArray jo = null;
        try {
            jo = new JSONArray(bookList);
            if (jo != null) {
                for (int i = 0; i < jo.length(); i ++) {
                    // optJSONObject gives null for an entry that is not a JSON object, so such
                    // entries are skipped.
                    JSONObject jObj = jo.optJSONObject(i);
                    if (jObj != null) {
                        BBNovel bbn = new Gson().fromJson(jObj.toString(),
                                BBNovel.class);
                        dataList.add(bbn);
                    }
                }
            }
        } catch (JSONException e) {
            // Only the array parse throws JSONException here, so a malformed bookList adds
            // nothing.
            e.printStackTrace();
        }
        // Cleared after parsing or a failed parse, so the raw JSON is not kept.
        bookList = null;
    }




    public int id;

    public int categoryId;

    public int srcType;

    public String name;
}
