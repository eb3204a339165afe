/*
 * Captures the device's screen-off timeout once so it can be written back later:
 * setSystemSleepTime stores it in static fields and restoreSleepTime puts it back. On Android M
 * and later, both steps require that canWrite grants settings access.
 */
package com.braletor.app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 控制系统的休眠时间
 */

public class SystemSleepUtils {
    private static int SLEEPTIME = -1;//系统原休眠时间
    private static boolean isFlag = true;//是否拥有修改权限
    private static boolean isGetedInit = false;//原休眠时间是否获取过



    /**
     * 获取并记录系统原休眠时间<br/>
     */
    public static void setSystemSleepTime(Context context){
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // isGetedInit keeps repeated calls from replacing the first captured value until a
                // restore on M or later clears it.
                if(!isGetedInit && Settings.System.canWrite(context)){
                    SLEEPTIME = Settings.System.getInt(context.getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT);
                    isGetedInit = true;
                }
            }else{
                if(!isGetedInit){
                    SLEEPTIME = Settings.System.getInt(context.getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT);
                    isGetedInit = true;
                }
            }
        }catch (Exception e){
            // On M and later, a failure here blocks the restore, because restoreSleepTime checks
            // isFlag there.
            isFlag = false;
            e.printStackTrace();
        }
    }


    /**
     * 恢复系统休眠时间<br/>
     */
    public static void restoreSleepTime(Context context){
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(isFlag && isGetedInit && Settings.System.canWrite(context)){//如果有修改权限 and 已获取了原始时间 and 则恢复原休眠时间
                    Settings.System.putInt(context.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT, SLEEPTIME);
                    isGetedInit = false;
                }

            }else{
                // Before M the flag is not cleared, so later captures are skipped and each restore
                // writes back the first value again.
                if(isGetedInit){
                    Settings.System.putInt(context.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT, SLEEPTIME);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
