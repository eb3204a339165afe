package com.brimeto.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting. CHINESE_SHORT is shared and not thread-safe: use it on the main thread only.
 */
public class DateFormatUtil {
    /**
     * Chinese date without time, e.g. 2018年05月09日.
     */
    public static final SimpleDateFormat CHINESE_SHORT = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);

    /**
     * Formats a time in milliseconds since the epoch with a SimpleDateFormat pattern.
     */
    public static String formatDate(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }
}
