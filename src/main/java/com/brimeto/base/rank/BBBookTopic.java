/*
 * Home topic widget whose books arrive as JSON strings in the private data list. load parses each
 * string with Gson into a BaseBook, appends it to bookList, then empties and drops data. id
 * defaults to the creation time in milliseconds as text, and show_mode selects one of three
 * display modes.
 */
package com.brimeto.base.rank;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BBBookTopic implements IWidgetObj,Serializable {
	
    /**
     * Gson overwrites this default when the JSON carries an id.
     */
    public String id         = ""+ System.currentTimeMillis();
    public String title;
    public String desc;
    public String coverUrl;
    public boolean onLine = true;
    public int    show_mode = mode_show_full_mode1;
    public static final int mode_show_full_mode1 = 0 ;
    public static final int mode_show_full_mode2 = 1 ;
    public static final int mode_show_full_mode3 = 2 ;
    @SuppressWarnings("FieldCanBeLocal")
	private List<String> data            = new ArrayList<String>();
    public int    themeColor = 0xFF404040;
    public List<String> recommendTitles = new ArrayList<>();
    public List<BaseBook> bookList = new ArrayList<>();
    
    /**
     * Call once only, since data is null afterwards; books keep the order of their JSON strings.
     */
    public void load(){
    	for(String json : data){
    		BaseBook componentBook = new Gson().fromJson(json, BaseBook.class);
    		this.bookList.add(componentBook);
    	}
    	data.clear();
    	data = null;
    }
}
