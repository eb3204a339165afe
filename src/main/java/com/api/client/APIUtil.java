/*
 * Wraps two HTTP calls to the backend at url: reportBookError posts serialized user data, and
 * getAllParser fetches and loads the parser list. Each method catches Exception and returns a
 * fallback (false or an empty list). Parser failures are also logged to Firebase Analytics as
 * get_parser_failed.
 */
package com.api.client;

import android.os.Bundle;

import com.api.bb.BookModelParser;
import com.api.exception.NetErrorException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.braletor.ui.XApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIUtil {
	
	/**
	 * The base address is read from the app.api.url system property, with the built-in default
	 * used when it is unset; endpoint paths are appended to it.
	 */
	public static final String url = System.getProperty("app.api.url", "http://203.0.113.10:8080/PerfectReader/cdm");
	
	/**
	 * 上传错误
	 * @throws NetErrorException 
	 */
	public static boolean reportBookError(List<ClientUserData> userData) throws NetErrorException{
		try{
			Map<String,String> params = new HashMap<String,String>();
			// The whole list is sent as a single JSON array under the form key data.
			params.put("data", new Gson().toJson(userData));
			String result = NetWorkUtil.postNetString(url+"/reportBookError", params);
			// Success is judged by a substring match on "code":0 in the raw response text. A null
			// result throws, is caught, and ends as false.
			return result.contains("\"code\":0");
		}catch(Exception e){
			e.printStackTrace();
		} 
		return false;
	}
	
	public static List<BookModelParser> getAllParser() throws NetErrorException{
		try {
			List<BookModelParser> results = new ArrayList<>();
			//获得所有的解析库
			String ret = NetWorkUtil.getNetString(url+"/getParser");
			JSONObject json = new JSONObject(ret);
			// optInt returns 0 when code is absent, so such a response is treated as success. A
			// non-zero code, or a missing or empty data array, yields an empty list.
			if(json.optInt("code")==0){
				JSONArray arr = json.optJSONArray("data");
				if(arr!=null&&arr.length()>0){
					for(int i=0;i<arr.length();++i){
						JSONObject result = arr.optJSONObject(i);
						// Each element is re-serialized and parsed by Gson into a BookModelParser,
						// and load() runs before the parser is added.
						BookModelParser parser =  new Gson().fromJson(result.toString(), BookModelParser.class);
						if(parser!=null){
							parser.load();
						}
						results.add(parser);
					}
				}
			}
			return results;
		} catch (JSONException e) {
			e.printStackTrace();
			// Logs an event with an empty bundle; the method then returns an empty list below.
			FirebaseAnalytics mFirebaseAnalytics =  FirebaseAnalytics.getInstance(XApp.getInstance());
		    Bundle bundle = new Bundle();
		    mFirebaseAnalytics.logEvent("get_parser_failed", bundle);
		} catch (UIException e) {
			e.printStackTrace();
			FirebaseAnalytics mFirebaseAnalytics =  FirebaseAnalytics.getInstance(XApp.getInstance());
		    Bundle bundle = new Bundle();
		    mFirebaseAnalytics.logEvent("get_parser_failed", bundle);
		}catch(Exception e){
			FirebaseAnalytics mFirebaseAnalytics =  FirebaseAnalytics.getInstance(XApp.getInstance());
		    Bundle bundle = new Bundle();
		    mFirebaseAnalytics.logEvent("get_parser_failed", bundle);
			e.printStackTrace();
		}
		return new ArrayList<>();
	}
}
