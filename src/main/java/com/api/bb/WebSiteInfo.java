/*
 * Holds a list of sections plus integer constants for section kinds; the WMSite factories set
 * their type field to several of these values.
 */
package com.api.bb;

import java.util.ArrayList;
import java.util.List;

public class WebSiteInfo {

	public List<WMSite> siteData = new ArrayList<WMSite>();;
	
	public static final int webSite_bl = 1; //耽美
	
	public static final int webSite_girl = 2; //女生小说馆
	
	public static final int webSite_kb = 3;
	
	public static final int webSite_boy = 4; //武侠
	
	public static final int webSite_cool_ff = 5;
	
	public static final int webSite_cool_bxg = 6;
	
	public static final int webSite_girl_jj = 7;
	
	 /**
	  * Copies the elements into this object's own list, so later changes to the caller's list are
	  * not seen here; a null argument throws.
	  */
	 public WebSiteInfo(List<WMSite> siteData) {
		this.siteData.addAll(siteData);
	 }
	 
	
}
