package com.braletor.base.model.setting;

/**
 * @ClassName ScreentOrientation
 * @Description 屏幕横竖屏切换
 */
public class ScreentOrientation {
    /*
     * 竖屏
     */
    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;

    /*
     * 横屏
     */
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 2;

    /**
     * 传感器控制
     */
    public static final int SCREEN_ORIENTATION_SENSOR = 0;
}
