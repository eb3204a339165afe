/*
 * Category group whose entries arrive as JSON strings in categoryList. The synchronized load
 * parses them into BBCategoryItem objects appended to dataList, then empties categoryList, so a
 * repeated call adds nothing.
 */
package com.brimeto.base.rank;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BBCategory implements Serializable {
   public String name;
   public int source_type;
   public int order;
   public boolean offLine;
   @SuppressWarnings("FieldCanBeLocal")
   private List<String> categoryList = new ArrayList<String>();
   private List<BBCategoryItem> dataList = new ArrayList<>();
   
   public BBCategory(int srcType,String srcName){
	   this.source_type = srcType;
	   this.name = srcName;
   }
   public BBCategory(){
   }
   
   public synchronized void load(){
	   Gson gson = new Gson();
	   for(String json : categoryList){
		   BBCategoryItem item = gson.fromJson(json,BBCategoryItem.class);
		   dataList.add(item);
	   }
	   categoryList.clear();
   }
   
   /**
    * Returns the live list, not a copy, so callers' edits change this object.
    */
   public List<BBCategoryItem> getData(){
	   return dataList;
   }
   
}
