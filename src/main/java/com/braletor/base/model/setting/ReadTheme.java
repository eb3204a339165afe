/*
 * Describes a reading color theme (background color, text color, edge text color, an optional
 * background picture and how that picture fills the page) and keeps a static registry of the
 * built-in themes keyed by ReadThemeName. The static block fills the registry once when the class
 * loads. getReadTheme looks a name up and falls back to the CLASSIC entry when nothing is
 * registered for it. Lookups hand out the registered instances themselves, so a caller that
 * changes a field of a returned theme changes it for every later lookup of that name.
 */
package com.braletor.base.model.setting;

import com.milevia.xw.ui.view.readmenu.ReadThemeName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReadTheme {
    public int bgColor;
    public int textFontColor;
    public int edgeFontColor;
    public String bgPic;
    /**
     * Tells how bgPic is laid out; themes without a picture still set stretch, so this is never
     * null for the built-in entries.
     */
    public BgFillMode bgFillMode;

    public enum BgFillMode {
        tile, tileMirror, fullscreen, stretch;
    }

    /**
     * Wrapped so concurrent get and put calls are serialized; entries are only added in the static
     * block below.
     */
    private static final Map<ReadThemeName, ReadTheme> themes = Collections.synchronizedMap(new HashMap<>());
    static {
        ReadTheme mClassicTheme = new ReadTheme();
        mClassicTheme.bgColor = 0xFFF1ECE1;//背景颜色
        mClassicTheme.textFontColor = 0xFF3E3E3E;//字体颜色
        mClassicTheme.edgeFontColor = 0xFFF1ECE1;
        mClassicTheme.bgPic = null;
        mClassicTheme.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.CLASSIC, mClassicTheme);
        ReadTheme mEyeshieldTheme = new ReadTheme();
        mEyeshieldTheme.bgColor = 0xFFD1E1D5;
        mEyeshieldTheme.textFontColor = 0xFF28332B;
        mEyeshieldTheme.edgeFontColor = 0xD1E1D5;
        mEyeshieldTheme.bgPic = null;
        mEyeshieldTheme.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.EYESHIELD, mEyeshieldTheme);
        ReadTheme mClassicalTheme = new ReadTheme();
        mClassicalTheme.bgColor = 0xFFDFDBD5;
        mClassicalTheme.textFontColor = 0xFF383222;
        mClassicalTheme.edgeFontColor = 0xDCD8CF;
        // Only CLASSICAL and PARCHMENT carry a picture; every other built-in theme leaves bgPic
        // null and relies on bgColor alone.
        mClassicalTheme.bgPic = "assets://wps/ft_style_bg_classic.png";
        mClassicalTheme.bgFillMode = BgFillMode.tileMirror;
        themes.put(ReadThemeName.CLASSICAL, mClassicalTheme);
        ReadTheme mParchmentTheme = new ReadTheme();
        mParchmentTheme.bgColor = 0xFFCEC19C;
        mParchmentTheme.textFontColor = 0xFF383222;
        mParchmentTheme.edgeFontColor = 0x88DBD4BD;
        mParchmentTheme.bgPic = "assets://wps/ft_style_bg_ypg.jpg";
        mParchmentTheme.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.PARCHMENT, mParchmentTheme);
        ReadTheme mNightTheme = new ReadTheme();
        mNightTheme.bgColor = 0xFF000000;
        mNightTheme.textFontColor = 0xFFeeeeee;
        mNightTheme.edgeFontColor = 0x0;
        mNightTheme.bgPic = null;
        mNightTheme.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.NIGHT, mNightTheme);
        ReadTheme mSereneTheme = new ReadTheme();
        mSereneTheme.bgColor = 0xFF3F5048;
        mSereneTheme.textFontColor = 0xFFCBD9D7;
        mSereneTheme.edgeFontColor = 0xFFF2D7D7;
        mSereneTheme.bgPic = null;
        mSereneTheme.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.SERENE, mSereneTheme);
        ReadTheme mGirlTheme = new ReadTheme();
        mGirlTheme.bgColor = 0xFFF2D7D7;
        mGirlTheme.textFontColor = 0xFF513939;
        mGirlTheme.edgeFontColor = 0xFFF2D7D7;
        mGirlTheme.bgPic = null;
        mGirlTheme.bgFillMode = BgFillMode.stretch;
        themes.put(ReadThemeName.GIRL, mGirlTheme);
    }

    public int getBgColor() {
        return bgColor;
    }

    /**
     * Any name without an entry, including null, which HashMap accepts as a key and finds nothing
     * for, yields the CLASSIC theme, so the result is never null while that entry is present.
     */
    public static ReadTheme getReadTheme(ReadThemeName theme) {
        ReadTheme re = themes.get(theme);
        if (re == null) {
            re = themes.get(ReadThemeName.CLASSIC);
        }
        return re;
    }
}
