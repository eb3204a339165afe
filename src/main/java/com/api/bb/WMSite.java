/*
 * Bundles a section's display name, cover drawable and two integer codes. Each static factory
 * returns a new instance filled with one fixed section's values, and being Serializable lets it be
 * passed around whole.
 */
package com.api.bb;

import com.braletor.read.R;

import java.io.Serializable;

public class WMSite implements Serializable{
	public String name;
	
	public int coverId;
	
	public int srcType;
	
	/**
	 * Matches the webSite_* constants in WebSiteInfo; for example, newBoyWebSite sets 4, which
	 * equals webSite_boy.
	 */
	public int type;
	
	public static WMSite newBoyWebSite(){
		WMSite site = new WMSite();
		site.coverId = R.drawable.rank_bg_004 ;
		site.name = "武侠馆";
		site.srcType = 3;
		site.type = 4;
		return site;
	}
	
	public static WMSite newCoolWebSite(){
		WMSite site = new WMSite();
		site.coverId = R.drawable.rank_bg_003 ;
		site.name = "热辣爽文馆";
		site.srcType = 5;
		site.type = 6;
		return site;
	}
	
	public static WMSite newGirlWebSite(){
		WMSite site = new WMSite();
		site.coverId = R.drawable.rank_bg_001 ;
		site.name = "言情馆";
		site.srcType = 21;
		site.type = 2;
		return site;
	}
	
	public static WMSite newBLWebSite(){
		WMSite site = new WMSite();
		site.coverId = R.drawable.rank_bg_002;
		site.name = "耽美馆";
		site.srcType = 18;
		site.type = 1;
		return site;
	}
}
