/*
 * Holds the app's user settings: reading typography (font size and limits, style, line spacing,
 * margins), colors and background taken from a reading theme, screen options (brightness,
 * orientation, keep-on, sleep time, full screen, volume-key paging) and version and update-check
 * bookkeeping. getDefault builds an instance and runs loadDefault, which sizes fonts and margins
 * from the screen width and dimension resources and then applies the CLASSIC theme through
 * setReadStyle. setReadStyle copies a theme's colors, picture and fill mode into the instance
 * fields, replacing any earlier per-field color choices. flush hands the whole object to
 * AppSettings for saving, and clone gives a field-by-field copy for editing.
 */
package com.braletor.base.model.setting;

import android.graphics.Color;

import com.braletor.app.util.AppSettings;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;

import java.io.Serializable;

/**
 * 说明：app设置信息，保存软件相关的设置，如：阅读字体大小，颜色，行间距等
 * <p>
 */
public class SettingInfoV1 implements Serializable, Cloneable {

    /**
     * The initial values here apply only until loadDefault replaces them with values from
     * dimension resources.
     */
    private int fontSize = 30; // 字体大小
    private int fontStyle = 0; // 字体类型
    /**
     * These two sizes have no setter; only loadDefault assigns them.
     */
    private int chapterTipBookNameFontSize;// 书区域的字体大小
    private int chapterTipChapternameFontSize; // 章区域的字体大小
    /**
     * Both stay 0 until loadDefault reads them, and nothing in this class clamps fontSize to this
     * range.
     */
    private int maxFontSize = 0; // 字体大小最大值
    private int minFontSize = 0; // 字体大小最小值
    private boolean fontBold = false; // 是否粗体
    private boolean fontUnderLine = false; // 是否下划线
    private String fontStylePath = ""; // 字体样式路径

    private int fontColor = Color.DKGRAY; // 字体颜色
    /**
     * Public and also written through a chaining setter; setReadStyle overwrites it with the
     * theme's value.
     */
    public int edgeFontColor = 0; // 边缘字体颜色
    private int bgColor = Color.WHITE; // 文字背景颜色
    private int selectFontColor = Color.WHITE; // 点击菜单选中效果的字体颜色
    private int selectBgColor = Color.DKGRAY; // 点击菜单选中效果的背景颜色
    private String bgPicPath = ""; // 用户背景图片地址
    private ReadTheme.BgFillMode bgFillMode = ReadTheme.BgFillMode.stretch; // 背景图片模式

    private int lineSpace = 25; // 文字行间距
    private int margin = 0;// 文字边距（左右边距）
    /**
     * The default fields are only stored and returned; neither loadDefault nor setReadStyle reads
     * or writes them.
     */
    private int defaultFontColor = Color.DKGRAY; // 默认字体颜色

    private int defaultBgColor = Color.WHITE; // 默认背景色

    private int defaultSelectFontColor = Color.WHITE; // 默认选中的字体颜色

    private int defaultSelectBgColor = Color.DKGRAY; // 默认选中的背景颜色
    private String defaultBgPic = ""; // 默认背景图片地址
    private int defaultTheme = 0; // 默认主题
    private int defaultScreenlight = 30; // 默认亮度
    private boolean statebar = false; // 需要在阅读界面隐藏状态栏 true是全屏，false是非全屏
    private boolean filp_volume = false; // 是否开启音量键翻页
    private int screenlight = 40; // 屏幕亮度

    private int cachingChapterNum = 3; // 预缓存章节数目
    private int verCode; // 当前版本code
    private int oldVerCode; // 旧版本code
    private String versionName; // 当前版本名称
    private String oldVersionName = ""; // 旧版本名称
    private int tellFriendNum = 0;
    private String lastUpdateTime = ""; // 最后一次更新检查的时间
    /**
     * Reached through two accessor pairs, isForceUpdate/setForceUpdate and
     * getIsFockUpdate/setIsFockUpdate, which read and write this same field.
     */
    private boolean isForceUpdate = false; // 根据检测到的版本，是否需要强制升级
    private String lastUpdateInfo = ""; // 最新一次的升级信息
    private String lastUpdateVersion = ""; // 最新一次的升级版本
    private String lastShowDeskDialogTime = ""; // 上次显示创建桌面快捷键的时间
    private boolean isKeepScreenOn = true; // 是否保持屏幕常亮 (默认屏幕常亮)
    /**
     * loadDefault resets this to none and the style below to CLASSIC.
     */
    private FlipType mReadFlipType = FlipType.none; // 阅读的翻页类型
    private ReadThemeName mReadStyle = ReadThemeName.CLASSIC;
    private int orientation = ScreentOrientation.SCREEN_ORIENTATION_PORTRAIT; // 屏幕方向
    private int sleepTime = Integer.MAX_VALUE;//休眠时间，默认为长时间

    public int getChapterTipBookNameFontSize() {
        return chapterTipBookNameFontSize;
    }

    public int getChapterTipChapternameFontSize() {
        return chapterTipChapternameFontSize;
    }

    public int getMaxFontSize() {
        return maxFontSize;
    }

    public int getMinFontSize() {
        return minFontSize;
    }

    public int getEdgeFontColor() {
        return edgeFontColor;
    }

    /**
     * Some setters return this so calls can be chained, e.g. setVerCode(a).setOldVerCode(b); the
     * rest return void.
     */
    public SettingInfoV1 setEdgeFontColor(int edgeFontColor) {
        this.edgeFontColor = edgeFontColor;
        return this;
    }

    public boolean isForceUpdate() {
        return isForceUpdate;
    }

    public SettingInfoV1 setForceUpdate(boolean isForceUpdate) {
        this.isForceUpdate = isForceUpdate;
        return this;
    }

    public int getCachingChapterNum() {
        return cachingChapterNum;
    }

    public void setCachingChapterNum(int cachingChapterNum) {
        this.cachingChapterNum = cachingChapterNum;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getFontStylePath() {
        return fontStylePath;
    }

    public void setFontStylePath(String fontStylePath) {
        this.fontStylePath = fontStylePath;
    }

    public SettingInfoV1() {
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isFontBold() {
        return fontBold;
    }

    public void setFontBold(boolean fontBold) {
        this.fontBold = fontBold;
    }

    public boolean isFontUnderLine() {
        return fontUnderLine;
    }

    public void setFontUnderLine(boolean fontUnderLine) {
        this.fontUnderLine = fontUnderLine;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public int getSelectFontColor() {
        return selectFontColor;
    }

    public void setSelectFontColor(int selectFontColor) {
        this.selectFontColor = selectFontColor;
    }

    public int getSelectBgColor() {
        return selectBgColor;
    }

    public void setSelectBgColor(int selectBgColor) {
        this.selectBgColor = selectBgColor;
    }

    public String getBgPicPath() {
        return bgPicPath;
    }

    public void setBgPicPath(String bgPicPath) {
        this.bgPicPath = bgPicPath;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
    }

    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public boolean isStatebar() {
        return statebar;
    }

    public void setStatebar(boolean statebar) {
        this.statebar = statebar;
    }

    public boolean isFilp_volume() {
        return filp_volume;
    }

    public void setFilp_volume(boolean filp_volume) {
        this.filp_volume = filp_volume;
    }

    public int getScreenlight() {
        return screenlight;
    }

    public void setScreenlight(int screenlight) {
        this.screenlight = screenlight;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getOldVersionName() {
        return oldVersionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setOldVersionName(String versionName) {
        this.oldVersionName = versionName;
    }

    public int getTellFriendNum() {
        return tellFriendNum;
    }

    public void setTellFriendNum(int tellFriendNum) {
        this.tellFriendNum = tellFriendNum;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean getIsFockUpdate() {
        return isForceUpdate;
    }

    public void setIsFockUpdate(boolean isForceUpdate) {
        this.isForceUpdate = isForceUpdate;
    }

    public String getLastUpdateInfo() {
        return lastUpdateInfo;
    }

    public void setLastUpdateInfo(String lastUpdateInfo) {
        this.lastUpdateInfo = lastUpdateInfo;
    }

    public String getLastUpdateVersion() {
        return lastUpdateVersion;
    }

    public void setLastUpdateVersion(String lastUpdateVersion) {
        this.lastUpdateVersion = lastUpdateVersion;
    }

    public int getDefaultFontColor() {
        return defaultFontColor;
    }

    public void setDefaultFontColor(int defaultFontColor) {
        this.defaultFontColor = defaultFontColor;
    }

    public int getDefaultBgColor() {
        return defaultBgColor;
    }

    public void setDefaultBgColor(int defaultBgColor) {
        this.defaultBgColor = defaultBgColor;
    }

    public int getDefaultSelectFontColor() {
        return defaultSelectFontColor;
    }

    public void setDefaultSelectFontColor(int defaultSelectFontColor) {
        this.defaultSelectFontColor = defaultSelectFontColor;
    }

    public int getDefaultSelectBgColor() {
        return defaultSelectBgColor;
    }

    public void setDefaultSelectBgColor(int defaultSelectBgColor) {
        this.defaultSelectBgColor = defaultSelectBgColor;
    }

    public String getDefaultBgPic() {
        return defaultBgPic;
    }

    public void setDefaultBgPic(String defaultBgPic) {
        this.defaultBgPic = defaultBgPic;
    }

    public int getDefaultTheme() {
        return defaultTheme;
    }

    public void setDefaultTheme(int defaultTheme) {
        this.defaultTheme = defaultTheme;
    }

    public boolean isKeepScreenOn() {
        return isKeepScreenOn;
    }

    public void setKeepScreenOn(boolean isKeepScreenOn) {
        this.isKeepScreenOn = isKeepScreenOn;
    }

    public int getDefaultScreenlight() {
        return defaultScreenlight;
    }

    public void setDefaultScreenlight(int defaultScreenlight) {
        this.defaultScreenlight = defaultScreenlight;
    }

    public void setLastShowDeskDialogTime(String lastShowDeskDialogTime) {
        this.lastShowDeskDialogTime = lastShowDeskDialogTime;
    }

    public String getLastShowDeskDialogTime() {
        return this.lastShowDeskDialogTime;
    }

    public int getOldVerCode() {
        return oldVerCode;
    }

    public SettingInfoV1 setOldVerCode(int oldVerCode) {
        this.oldVerCode = oldVerCode;
        return this;
    }

    public int getVerCode() {
        return verCode;
    }

    public SettingInfoV1 setVerCode(int verCode) {
        this.verCode = verCode;
        return this;
    }

    /**
     * The plain constructor keeps only the field initializers, so code wanting screen-scaled sizes
     * and theme colors should come through here.
     */
    public static SettingInfoV1 getDefault() {
        SettingInfoV1 st = new SettingInfoV1();
        st.loadDefault();
        return st;
    }

    public void loadDefault() {
        // 屏幕宽度的 3% 作为左右边距，最大 50
        this.margin = (int) (XApp.getInstance().getScreenWidth() * (0.03F));
        if (this.margin > 50) {
            this.margin = 50;
        }
        // Dimension pixel sizes are resolved through the app's resources, so the values follow the
        // device's screen density.
        this.chapterTipBookNameFontSize = XApp.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.read_title_textsize);
        this.chapterTipChapternameFontSize = XApp.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.read_chapter_name_textsize);
        this.fontSize = XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize_default);
        this.maxFontSize = XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize_max);
        this.minFontSize = XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_para_textsize_min);
        // Line spacing is 1.25 times the font size, clamped to 16..120: a font size of 40 gives
        // 50, 100 gives 125 and becomes 120, and 10 gives 12 and becomes 16.
        this.lineSpace = (int) (this.fontSize * 1.25f);
        if (this.lineSpace > 120) {
            this.lineSpace = 120;
        } else if (this.lineSpace < 16) {
            this.lineSpace = 16;
        }
        // Reset before applying, so the defaults are the same whatever state the instance held
        // before.
        this.mReadStyle = ReadThemeName.CLASSIC;
        this.mReadFlipType = FlipType.none;

        // The name is already CLASSIC, so setReadStyle leaves it as is but still copies the
        // theme's colors, picture and fill mode; without this call bgColor and fontColor would
        // keep their initializer values.
        this.setReadStyle(this.getReadStyle());
    }

    public ReadThemeName getReadStyle() {
        return mReadStyle;
    }

    /**
     * The name is stored only when it differs, but the theme's values are always copied. For a
     * name with no registered theme the passed name is kept while the CLASSIC values are applied.
     */
    public void setReadStyle(ReadThemeName readStyle) {
        if (!mReadStyle.equals(readStyle)) {
            mReadStyle = readStyle;
        }
        ReadTheme theme = ReadTheme.getReadTheme(readStyle);
        bgColor = theme.bgColor;
        fontColor = theme.textFontColor;
        edgeFontColor = theme.edgeFontColor;
        // Becomes null for themes without a picture, replacing the empty-string initial value.
        bgPicPath = theme.bgPic;
        bgFillMode = theme.bgFillMode;
    }

    /**
     * None of the setters save on their own; changes reach storage only when this is called.
     */
    public void flush() {
        AppSettings.getInstance().saveSettingInfo(this);
    }

    public FlipType getReadFlipType() {
        return mReadFlipType;
    }

    public SettingInfoV1 setReadFlipType(FlipType flipType) {
        this.mReadFlipType = flipType;
        return this;
    }

    public int getOrientation() {
        return orientation;
    }

    public SettingInfoV1 setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public SettingInfoV1 setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
        return this;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public ReadTheme.BgFillMode getBgFillMode() {
        return bgFillMode;
    }

    @Override
    public SettingInfoV1 clone() {
        try {
            return (SettingInfoV1) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw here; the catch
            // exists only because the exception is checked.
            System.out.println("Cloning not allowed.");
            return this;
        }
    }
}
