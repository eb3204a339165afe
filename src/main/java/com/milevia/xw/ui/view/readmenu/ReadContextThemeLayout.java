/*
 * Builds the reading-settings popup that picks a theme, steps font size and line spacing, and sets
 * custom text and background colours. Each change is written to the shared app setting, flushed,
 * and then passed to the reading activity if it is still alive and not finishing. Theme buttons
 * carry the theme's value as their tag, and onClick turns that tag back into a theme. The night
 * button swaps its tag, text and icon, so one button switches night mode on and off. The colour
 * picker applies each colour as it is picked and can roll back to a snapshot taken when the dialog
 * opens.
 */
package com.milevia.xw.ui.view.readmenu;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletor.base.model.setting.ReadTheme;
import com.braletor.base.model.setting.SettingInfoV1;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWNovelReadActivity;
import com.milevia.xw.ui.widget.FontSizeButton;
import com.milevia.xw.ui.widget.colorpicker.ColorPickerDialog;
import com.milevia.xw.ui.widget.colorpicker.ColorPickerDialogListener;
import com.xtime.wr.WRRunnable;

import java.util.HashMap;

/**
 * Listens for clicks on every theme button, including the night toggle. Its own constructor
 * inflates the layout before initReadSettingView1 runs, because findChildView returns null until
 * the content view is set.
 */
public class ReadContextThemeLayout extends ReadMenuBasePopupWindow implements View.OnClickListener{
    private View fontColorView;
    private View bgColorView;
    private Drawable mLightDrawable;
    private Drawable mNightDrawable;
    private TextView mNightView;
    /**
     * Holds the six theme buttons and then the night toggle. Selection in onClick and in
     * initReadSettingView1 is driven by this array.
     */
    private View[] mCtrlArray;

    private TextView mValueView;

    private FontSizeButton mBtnIncrease;

    private FontSizeButton mBtnDecrease;
    private TextView mRowPadingValueView;

    private FontSizeButton mBtnPowPaddingIncrease;

    private FontSizeButton mBtnPowPaddingDecrease;
    public ReadContextThemeLayout(XWNovelReadActivity activity) {
        super(activity);
        View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.ft_read_font_setting_1, null);

        setContentView(view);
        initReadSettingView1();
    }

    /**
     * Holds the settings as they were when the colour picker opened. Cancelling the picker
     * reinstalls it.
     */
    SettingInfoV1 savedSetting;
    private static final int DIALOG_ID = 100;
    @Override
    public void onClick(View v) {
        Object objTag = v.getTag();
        ReadThemeName oldValue =  ReadThemeName.toStyle(objTag.toString());
        String value = oldValue.value();
        for (View ctrl : mCtrlArray) {
            // Only the button whose tag matches the chosen theme is selected. The night and none
            // values never show as selected, so picking night leaves all six theme buttons
            // unselected.
            if (value.equals(ctrl.getTag()) && !ReadThemeName.NIGHT.value().equals(ctrl.getTag()) && !ReadThemeName.NONE.value().equals(ctrl.getTag())) {
                ctrl.setSelected(true);
            } else {
                ctrl.setSelected(false);
            }
        }
        // The old night state is read before setReadStyle overwrites it, because doChangeStyle
        // needs to know whether night was left as well as entered.
        boolean wasInNightModel = ReadThemeName.isNight(XApp.getInstance().getAppSetting().getReadStyle());
        XApp.getInstance().getAppSetting().setReadStyle(oldValue);
        XApp.getInstance().getAppSetting().flush();
        onPopupShown();

        SettingInfoV1 info = XApp.getInstance().getAppSetting();
        ReadThemeName readStyle = XApp.getInstance().getAppSetting().getReadStyle();
        ReadTheme readTheme = ReadTheme.getReadTheme(oldValue);
        fontColorView.setBackgroundColor(info.getFontColor());
        bgColorView.setBackgroundColor(info.getBgColor());

        XApp.getInstance().setNightMode(ReadThemeName.isNight(oldValue));
        setNightViewStatus(oldValue);

        XWNovelReadActivity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        if (activity != null && !activity.isFinishing()) {
            // The flag is true when night mode is entered or left. For example, going from night
            // to classic passes true, and going from classic to eyeshield passes false.
            activity.doChangeStyle(wasInNightModel || ReadThemeName.isNight(oldValue));
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("theme", oldValue.name());
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent,gravity,x,y);
    }

    /**
     * In night mode the button shows the light label and icon and is tagged with NONE's value, so
     * its next click sends NONE to onClick. Otherwise it shows the night label and icon and is
     * tagged NIGHT. setBounds comes first because setCompoundDrawables draws a drawable only
     * within the bounds already set on it.
     */
    private void setNightViewStatus(ReadThemeName style) {
        if (ReadThemeName.isNight(style)) {
            mNightView.setText(R.string.txt_back_light);
            mLightDrawable.setBounds(0, 0, mLightDrawable.getIntrinsicWidth(), mLightDrawable.getIntrinsicHeight());
            mNightView.setCompoundDrawables(mLightDrawable, null, null, null);
            mNightView.setTag(ReadThemeName.NONE.value());
        } else {
            mNightView.setText(R.string.txt_back_night);
            mNightDrawable.setBounds(0, 0, mNightDrawable.getIntrinsicWidth(), mNightDrawable.getIntrinsicHeight());
            mNightView.setCompoundDrawables(mNightDrawable, null, null, null);
            mNightView.setTag(ReadThemeName.NIGHT.value());
        }
    }

    /**
     * Drops the button array. onClick loops over mCtrlArray, so it must not run after this call.
     */
    public void destroy() {
        mCtrlArray = null;
    }

    /**
     * The upper limit is raised to at least 250, while the lower limit is taken from the setting
     * as it is. For example, a stored maximum of 200 becomes 250. At the limit the method returns
     * early, with no flush and no repaint. Otherwise the value is clamped, shown, stored, flushed,
     * and the live activity repaints.
     */
    private void resetFontSize(int step) {
        int fontSize = XApp.getInstance().getAppSetting().getFontSize();
        int maxFontSize = XApp.getInstance().getAppSetting().getMaxFontSize();
        maxFontSize = maxFontSize < 250 ? 250 : maxFontSize;
        int minFontSize = XApp.getInstance().getAppSetting().getMinFontSize();
        if (step < 0 && fontSize == minFontSize) {
            return;
        }
        if (step > 0 && fontSize == maxFontSize) {
            return;
        }
        int newSize = fontSize + step;
        if (step < 0) {
            if (newSize < minFontSize) {
                newSize = minFontSize;
            }
        } else if (step > 0) {
            if (newSize > maxFontSize) {
                newSize = maxFontSize;
            }
        }
        setFontSizeText(newSize);
        XApp.getInstance().getAppSetting().setFontSize(newSize);
        XApp.getInstance().getAppSetting().flush();
        XWNovelReadActivity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        if (activity != null && !activity.isFinishing()) {
            activity.repaintForcely();
        }
    }

    /**
     * Line spacing uses a fixed range of 20 to 500 and follows the same steps as font size. For
     * example, a stored value of 19 with step -1 gives 18, which is clamped to 20. A stored value
     * of 500 with step +1 returns early.
     */
    private void resetRowpaddingSize(int step) {
        int fontSize = XApp.getInstance().getAppSetting().getLineSpace();
        int maxFontSize = 500;
        int minFontSize = 20;
        if (step < 0 && fontSize == minFontSize) {
            return;
        }
        if (step > 0 && fontSize == maxFontSize) {
            return;
        }
        int newSize = fontSize + step;
        if (step < 0) {
            if (newSize < minFontSize) {
                newSize = minFontSize;
            }
        } else if (step > 0) {
            if (newSize > maxFontSize) {
                newSize = maxFontSize;
            }
        }
        setRowpaddingSizeText(newSize);
        XApp.getInstance().getAppSetting().setLineSpace(newSize);
        XApp.getInstance().getAppSetting().flush();
        XWNovelReadActivity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        if (activity != null && !activity.isFinishing()) {
            activity.repaintForcely();
        }
    }
    /**
     * Shows only the number, with no prefix.
     */
    private void setFontSizeText(int newSize) {
        mValueView.setText(newSize+"");
    }

    private void setRowpaddingSizeText(int newSize) {
        mRowPadingValueView.setText(newSize+"");
    }

    /**
     * Static, so it holds no hidden reference to the outer layout. The layout is reached only
     * through getWRObj, and a null result skips the step.
     */
    private static class SetFontSizeRunnable extends WRRunnable<ReadContextThemeLayout> {
        int step = 0;

        public SetFontSizeRunnable(ReadContextThemeLayout obj, int step) {
            super(obj);
            this.step = step;
        }

        @Override
        public void run() {
            ReadContextThemeLayout uiObj = getWRObj();
            if (uiObj != null) {
                uiObj.resetFontSize(step);
            }
        }
    }

    private static class SetRowpaddingSizeRunnable extends WRRunnable<ReadContextThemeLayout> {
        int step = 0;

        public SetRowpaddingSizeRunnable(ReadContextThemeLayout obj, int step) {
            super(obj);
            this.step = step;
        }

        @Override
        public void run() {
            ReadContextThemeLayout uiObj = getWRObj();
            if (uiObj != null) {
                uiObj.resetRowpaddingSize(step);
            }
        }
    }
    /**
     * Wires the colour swatches, the steppers, the theme buttons and their tags, spreads the style
     * row evenly, and then marks the current theme. The swatch colours are set again in onClick,
     * because onClick changes the read style.
     */
    private void initReadSettingView1(){
        fontColorView = findChildView(R.id.v_text_color);
        bgColorView = findChildView(R.id.v_bg_color);
        SettingInfoV1 info = XApp.getInstance().getAppSetting();

        findChildView(R.id.v_change_bg_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SettingInfoV1 info = XApp.getInstance().getAppSetting();
                showPickerColor(true,info.getBgColor());
            }
        });

        findChildView(R.id.v_change_txt_color).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingInfoV1 info = XApp.getInstance().getAppSetting();
                showPickerColor(false,info.getFontColor());
            }


        });

        fontColorView.setBackgroundColor(info.getFontColor());
        bgColorView.setBackgroundColor(info.getBgColor());
        mLightDrawable = context.getResources().getDrawable(R.drawable.ft_read_style_light_selector);
        mNightDrawable = context.getResources().getDrawable(R.drawable.ft_read_style_night_selector);
        mValueView = (TextView) findChildView(R.id.txt_font_tip);
        mBtnIncrease = (FontSizeButton) findChildView(R.id.txt_textsize_increase);
        mBtnDecrease = (FontSizeButton) findChildView(R.id.txt_textsize_decrease);

        // Each button gets its own runnable with a fixed step of plus or minus 1. The
        // FontSizeButton decides when and how often to run it.
        mBtnIncrease.setDoAction(new SetFontSizeRunnable(this, 1));
        mBtnDecrease.setDoAction(new SetFontSizeRunnable(this, -1));

        mRowPadingValueView=(TextView) findChildView(R.id.txt_rowpadding_tip);
        mBtnPowPaddingIncrease=(FontSizeButton) findChildView(R.id.txt_rowpadding_increase);
        mBtnPowPaddingDecrease= (FontSizeButton) findChildView(R.id.txt_rowpadding_decrease);

        mBtnPowPaddingIncrease.setDoAction(new SetRowpaddingSizeRunnable(this, 1));
        mBtnPowPaddingDecrease.setDoAction(new SetRowpaddingSizeRunnable(this, -1));

        setFontSizeText(XApp.getInstance().getAppSetting().getFontSize());
        setRowpaddingSizeText(XApp.getInstance().getAppSetting().getLineSpace());

        View mBtnClassic = findChildView(R.id.btn_classic);
        mBtnClassic.setTag(ReadThemeName.CLASSIC.value());
        mBtnClassic.setOnClickListener(this);

        //护眼
        View mBtnEye = findChildView(R.id.btn_eyeshield);
        mBtnEye.setTag(ReadThemeName.EYESHIELD.value());
        mBtnEye.setOnClickListener(this);

        mNightView = (TextView) findChildView(R.id.btn_night);
        mNightView.setTag(ReadThemeName.NIGHT.value());
        mNightView.setOnClickListener(this);

        View mBtnClassical = findChildView(R.id.btn_classical);
        mBtnClassical.setTag(ReadThemeName.CLASSICAL.value());
        mBtnClassical.setOnClickListener(this);

        View mBtnSerene = findChildView(R.id.btn_serene);
        mBtnSerene.setTag(ReadThemeName.SERENE.value());
        mBtnSerene.setOnClickListener(this);

        View mBtnParchment = findChildView(R.id.btn_parchment);
        mBtnParchment.setOnClickListener(this);
        mBtnParchment.setTag(ReadThemeName.PARCHMENT.value());

        View mBtnGirl = findChildView(R.id.btn_girl);
        mBtnGirl.setOnClickListener(this);
        mBtnGirl.setTag(ReadThemeName.GIRL.value());

        // The night toggle comes last. It is included so that the selection loop also clears it.
        mCtrlArray = new View[]{mBtnClassic, mBtnEye, mBtnClassical, mBtnSerene, mBtnParchment, mBtnGirl, mNightView};
        // spread the style buttons evenly across the screen width
        ViewGroup backgroundsLayout = (ViewGroup)findChildView(R.id.read_style_layout);
        // Children are measured with a 0,0 spec, which is UNSPECIFIED, so each reports its natural
        // width. The spare width is split into count + 1 equal gaps. For example, a screen of 1080
        // and six children of 120 each gives (1080 - 720) / 7 = 51, and integer division leaves 3
        // pixels unused.
        int screenWidth = XApp.getInstance().getScreenWidth();
        int childrenWidth = 0;
        int childWidth = 0;
        int count = backgroundsLayout.getChildCount();
        View child;
        for (int i = 0; i < count; i++) {
            child = backgroundsLayout.getChildAt(i);
            child.measure(0, 0);
            childWidth = child.getMeasuredWidth();
            childrenWidth += childWidth;
        }
        int gap = (screenWidth - childrenWidth) / (count + 1);
        LinearLayout.LayoutParams lp2;
        for (int i = 0; i < count; i++) {
            child = backgroundsLayout.getChildAt(i);
            // The cast requires each child's existing params to be LinearLayout params, or it
            // throws. Missing params are replaced with wrap-content ones.
            lp2 = (LinearLayout.LayoutParams) child.getLayoutParams();
            if(lp2 == null){
                lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp2.leftMargin = gap;
            // Every child gets a left gap, but only the last also gets a right gap. That makes
            // count + 1 gaps in total, which matches the divisor above.
            if (i != count - 1)
                lp2.rightMargin = 0;
            else
                lp2.rightMargin = gap;
            child.setLayoutParams(lp2);
        }

        ViewGroup fontLayout = (ViewGroup)findChildView(R.id.read_top_style_layout);
        // The top row's horizontal padding is set to the same gap, so its edges line up with the
        // outer style buttons.
        fontLayout.setPadding(gap, fontLayout.getPaddingTop(), gap, fontLayout.getPaddingBottom());

        // Uses the same selection rule as onClick, so the popup opens showing the stored theme.
        ReadThemeName oldValue = XApp.getInstance().getAppSetting().getReadStyle();
        for (View ctrl : mCtrlArray) {
            ctrl.setSelected(oldValue.value().equals(ctrl.getTag()) && !ReadThemeName.NIGHT.value().equals(ctrl.getTag()) && !ReadThemeName.NONE.value().equals(ctrl.getTag()));
        }
        setNightViewStatus(oldValue);
    }


    /**
     * The setting is snapshotted before the dialog opens. onColorPicked writes each colour
     * straight into the live setting without a flush. onColorSelected flushes whatever was picked
     * last. Cancel flushes the snapshot, installs it as the app setting, and restores both
     * swatches.
     */
    private void showPickerColor(final boolean isBackground,int defaultColor){

        savedSetting = XApp.getInstance().getAppSetting().clone();
        ColorPickerDialog.newBuilder()
                .setDialogType(0)
                .setAllowPresets(false)
                .setDialogId(DIALOG_ID)
                .setColor(defaultColor)
                .setShowAlphaSlider(false)
                .setDialogTitle(isBackground?R.string.hint_choose_bg_color:R.string.hint_choose_title_color)
                .show(activityRef.get(), new ColorPickerDialogListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        XApp.getInstance().getAppSetting().flush();
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }

                    @Override
                    public void onColorPicked(int pickedColor) {
                        XWNovelReadActivity mActivity = null;
                        if(isBackground){
                            SettingInfoV1 info = XApp.getInstance().getAppSetting();

                            bgColorView.setBackgroundColor(pickedColor);
                            // The background picture path is reset and the new colour is stored.
                            // Neither is flushed here.
                            info.setBgPicPath("");
                            info.setBgColor(pickedColor);
                            if (activityRef != null) {
                                mActivity = activityRef.get();
                            }
                            if (mActivity != null && !mActivity.isFinishing()) {
                                mActivity.setThemeBgColor();
                            }
                        }else{
                            XApp.getInstance().getAppSetting().setFontColor(pickedColor);
                            fontColorView.setBackgroundColor(pickedColor);
                            if (activityRef != null) {
                                mActivity = activityRef.get();
                            }
                            if (mActivity != null && !mActivity.isFinishing()) {
                                mActivity.repaintForcely();
                            }
                        }
                    }

                    @Override
                    public void onDialogCancelSelected(int dialogId) {
                        // The snapshot is flushed and installed before the swatches read their
                        // colours from it, so the display matches the restored state.
                        savedSetting.flush();
                        XApp.getInstance().setSettingInfo(savedSetting);
                        bgColorView.setBackgroundColor(savedSetting.getBgColor());
                        fontColorView.setBackgroundColor(savedSetting.getFontColor());
                        XWNovelReadActivity mActivity = null;
                        if (activityRef != null) {
                            mActivity = activityRef.get();
                        }
                        if (mActivity != null && !mActivity.isFinishing())
                            if (mActivity != null && !mActivity.isFinishing()) {
                                mActivity.setThemeBgColor();
                            }
                    }

                });


    }

}
