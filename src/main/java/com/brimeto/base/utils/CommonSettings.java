package com.brimeto.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.braletor.ui.XApp;

/**
 * Key-value store over one private SharedPreferences file of the app, FTGBAppPrefs (the file the
 * project's settings use). Subclasses such as AppSettings build their typed getters and setters on
 * these read and save helpers. Saves are applied: memory at once, disk in the background.
 */
public class CommonSettings {
    private static final String SETTINGS_NAME = "FTGBAppPrefs";

    private final SharedPreferences mSharedPrf;

    protected CommonSettings() {
        mSharedPrf = XApp.getInstance().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    // bool
    public void saveBool(String key, boolean value) {
        mSharedPrf.edit().putBoolean(key, value).apply();
    }

    public boolean readBool(String key, boolean defaultValue) {
        return mSharedPrf.getBoolean(key, defaultValue);
    }

    // int
    public void saveInt(String key, int value) {
        mSharedPrf.edit().putInt(key, value).apply();
    }

    public int readInt(String key, int defaultValue) {
        return mSharedPrf.getInt(key, defaultValue);
    }

    // long
    public void saveLong(String key, long value) {
        mSharedPrf.edit().putLong(key, value).apply();
    }

    public long readLong(String key, long defaultValue) {
        return mSharedPrf.getLong(key, defaultValue);
    }

    // str
    public void saveStr(String key, String value) {
        mSharedPrf.edit().putString(key, value).apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public String readStr(String key) {
        return mSharedPrf.getString(key, null);
    }

    public String readStr(String key, String defaultValue) {
        return mSharedPrf.getString(key, defaultValue);
    }
}
