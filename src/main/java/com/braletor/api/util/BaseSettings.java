/*
 * Wraps one private SharedPreferences file, FTGBAppPrefs, behind a lazily created singleton with
 * typed save and read helpers. Saves use apply(), which updates the in-memory values at once and
 * writes to disk in the background, so a read right after a save already sees the new value.
 */
package com.braletor.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.braletor.ui.XApp;

public class BaseSettings
{
	private static final String SETTINGS_NAME = "FTGBAppPrefs";
	private static BaseSettings sInstance;
    private SharedPreferences mSharedPrf;
    
    public static BaseSettings getInstance() {
    	// The instance is created on first call, and the check is not synchronized.
    	if ( sInstance == null )
    		sInstance = new BaseSettings();
           
        return sInstance;
    }
    
    protected BaseSettings() {
    	// The application instance must already exist when getInstance is first called.
    	mSharedPrf = XApp.getInstance().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }
    
    // bool
    public void saveBool(String key, Boolean value) {
    	mSharedPrf.edit().putBoolean(key, value).apply();
    }
    public boolean readBool(String key, boolean _default) {
    	return mSharedPrf.getBoolean(key, _default);
    }

    public boolean readBool(String key) {
		// A missing key reads as false.
		return mSharedPrf.getBoolean(key, false);
    }

    // str
    public void saveStr(String key, String value) {
    	mSharedPrf.edit().putString(key, value).apply();
    }

    public String readStr(String key) {
    	// A missing key reads as null, unlike the int and bool readers, which fall back to 0 and
    	// false.
    	return mSharedPrf.getString(key, null);
    }

    // int
    public void saveInt(String key, int value) {
    	mSharedPrf.edit().putInt(key, value).apply();
    }

    public int readInt(String key) {
    	return mSharedPrf.getInt(key, 0);
    }
    
    public int readInt(String key, int defaultValue) {
    	return mSharedPrf.getInt(key, defaultValue);
    }

    public long readLong(String key, long defaultValue) {
        return mSharedPrf.getLong(key, defaultValue);
    }

    public void saveLong(String key, long value) {
        mSharedPrf.edit().putLong(key, value).apply();
    }
}
