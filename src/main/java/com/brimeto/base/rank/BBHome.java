/*
 * Home feed built from raw BaseRDItem entries, each pairing a module name with a JSON string. load
 * matches the name against the simple class names RDBanner, BBBookTopic and RDSection and parses
 * the JSON with Gson. It runs the nested load for topics and sections and appends results to
 * mDataList in input order.
 */
package com.brimeto.base.rank;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BBHome implements Serializable {

	public boolean onLine = true;
	/**
	 * Fixed at construction time and not changed afterwards.
	 */
	final long version = System.currentTimeMillis();
	protected List<BaseRDItem> data = new ArrayList<BaseRDItem>();
	public List<IWidgetObj> mDataList = new ArrayList<>();

	public void load(){
		for(BaseRDItem item : data){
			String module = item.id;
			String moduleData = item.data;
			if(TextUtils.isEmpty(module) || TextUtils.isEmpty(moduleData)){
				// Entries missing a module name or data are skipped entirely.
				continue;
			}
			IWidgetObj obj = null;
			if(module.equals(RDBanner.class.getSimpleName())){
				obj = new Gson().fromJson(moduleData, RDBanner.class);
			}else if(module.equals(BBBookTopic.class.getSimpleName())){
				obj = new Gson().fromJson(moduleData, BBBookTopic.class);
				((BBBookTopic)obj).load();
			}else if(module.equals(RDSection.class.getSimpleName())){
				obj = new Gson().fromJson(moduleData, RDSection.class);
				((RDSection)obj).load();
			}
			// A name matching none of the three classes, such as "RDFoo", appends null.
			mDataList.add(obj);
		}
		// data ends up null, so load runs once per object.
		data.clear();
		data = null;
   }
	
}
