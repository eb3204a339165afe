/*
 * Process-wide static map: put stores an object under a key, and pull removes and returns it, both
 * synchronized on the class.
 */
package com.braletor.ui;

import java.util.HashMap;
import java.util.Map;

public class AppParamUtils {
	public static Map<String,Object> maps = new HashMap<String, Object>();
	
	public static String getKey(Object object){
	    return object.getClass().getSimpleName()+"_";
	}
	
	public static synchronized void put(String key, Object object){
		maps.put(key, object);
	}
	
	public static synchronized Object pull(String key){
		return maps.remove(key);
	}
}
