/*
 * Maps the app's configured locale to one of four encodings and tells whether that locale differs
 * from simplified Chinese; both methods read the locale from the XApp instance.
 */
package com.braletor.locale;

import com.braletor.ui.XApp;

import java.util.Locale;

public class LocaleUtil {
    public enum LocalEncoding{
        Encoding_ZH,
        Encoding_ZH_TW,
        Encoding_ZH_HK,
        Encoding_EN
    }
    public static LocalEncoding locale(){
        Locale l = null;
        try {
            l = XApp.getInstance().getResources().getConfiguration().locale;
        }catch (Exception e){
            e.printStackTrace();
        }
        if(null != l) {
            if (l.equals(Locale.SIMPLIFIED_CHINESE)) {
                return LocalEncoding.Encoding_ZH;
            }
            if (l.equals(Locale.TRADITIONAL_CHINESE)) {
                return LocalEncoding.Encoding_ZH_TW;
            }
            // Locale has no zh-HK constant, so one is built here; any other locale, or one that
            // could not be read, falls through to English.
            if (l.equals(new Locale("zh", "HK"))) {
                return LocalEncoding.Encoding_ZH_HK;
            }
        }

        return LocalEncoding.Encoding_EN;
    }

    public static boolean isTransationChineseLan(){
        try {
            return !XApp.getInstance().getResources().getConfiguration().locale.equals(Locale.SIMPLIFIED_CHINESE);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when reading the locale throws.
        return true;
    }

}
