package com.brimeto.base.utils;

import com.braletor.api.util.BaseSettings;

/**
 * The key-value store that AppSettings builds on: the project's BaseSettings (one private
 * SharedPreferences file, FTGBAppPrefs), with a string read that falls back to a default.
 */
public class CommonSettings extends BaseSettings {

    protected CommonSettings() {
        super();
    }

    public String readStr(String key, String defaultValue) {
        String value = readStr(key);
        return value == null ? defaultValue : value;
    }
}
