/*
 * Keeps a stored high-water mark of the system clock in AppSettings so that the app's idea of now
 * does not move backward when the device clock is set earlier.
 */
package com.braletor.app.util;

import android.content.Context;

/**
 * 模拟设备内时间来做App内的使用时间判断<br/>
 */
public final class LocalExpiredDateUtil {
    /**
     * 初始化系统时间<br/>
     * 如果APP缓存的时间早于当前系统时间，则保存当前时间<br/>
     * ---- 这里是防治用户改系统时间欺骗应用使用，<br/>
     * 如果用户修改了时间，则App会在第一次使用时的时间为App内部的时间零点基准<br/>
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        long cache = AppSettings.getInstance().readLong("ExpiredDateUtil_save_time", -1);
        if (cache < System.currentTimeMillis()) {
            AppSettings.getInstance().saveLong("ExpiredDateUtil_save_time", System.currentTimeMillis());
        }
    }

    /**
     * 获取系统时间，不早于上次保存的时间
     *
     * @param context 上下文
     * @return 当前时间与缓存时间中较晚的一个
     */
    public static long getSystemTime(Context context) {
        // 防止用户修改系统时间
        long currentTime = System.currentTimeMillis();
        long cache = AppSettings.getInstance().readLong("ExpiredDateUtil_save_time", -1);
        // Example: with 1000 stored and a clock of 800, the result is 1000 and storage is
        // untouched. With a clock of 1200, the result is 1200 and it is saved.
        if (cache > currentTime) {
            currentTime = cache;
        } else {
            AppSettings.getInstance().saveLong("ExpiredDateUtil_save_time", currentTime);
        }

        return currentTime;
    }
}
