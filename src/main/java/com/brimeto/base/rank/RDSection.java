/*
 * Section widget listing books that arrive as JSON strings in bbNovelList. load parses each string
 * with Gson into a BaseBook in bookList. id is the creation time in milliseconds as text, and mode
 * picks one of two display modes.
 */
package com.brimeto.base.rank;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RDSection implements IWidgetObj, Serializable {

    public final String id = "" + System.currentTimeMillis();
    public boolean onLine = true;
    public String title;
    public String desc;
    public String tipIcon = "";
    public String type;
    public long date;
    public static final int mode_show_full_mode1 = 0;
    public static final int mode_show_full_mode2 = 1;
    public int mode = mode_show_full_mode1;
    private List<String> bbNovelList = new ArrayList<String>();
    public List<BaseBook> bookList = new ArrayList<>();

    /**
     * Call once only: bbNovelList is null afterwards; books keep their JSON order.
     */
    public void load() {
        for (String json : bbNovelList) {
            BaseBook componentBook = new Gson().fromJson(json, BaseBook.class);
            this.bookList.add(componentBook);
        }
        bbNovelList.clear();
        bbNovelList = null;
    }

}
