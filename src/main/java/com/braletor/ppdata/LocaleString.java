/*
 * Holds one text in four language variants, read from JSON by Gson, and returns the variant that
 * matches LocaleUtil's current encoding.
 */
package com.braletor.ppdata;

import com.google.gson.Gson;
import com.braletor.locale.LocaleUtil;

import java.io.Serializable;

public class LocaleString implements Serializable{
    public String strZH;
    public String strZHTW;
    public String strZHHK;
    public String strEN;

    public String getString(){
        String s  ;
        // Each encoding picks its own field; a variant missing from the JSON comes back as null,
        // with no fallback to another language.
        switch (LocaleUtil.locale()){
            case Encoding_ZH_TW:
                s = strZHTW;
                break;
            case Encoding_ZH_HK:
                s = strZHHK;
                break;
            case Encoding_ZH:
                s = strZH;
                break;
            case Encoding_EN:
                s = strEN;
                break;
            default:
                s = strZH;
                break;
        }
        return s;
    }

    public static LocaleString createFromJSON(String s){
        Gson gson = new Gson();
        return gson.fromJson(s,LocaleString.class);
    }
}
