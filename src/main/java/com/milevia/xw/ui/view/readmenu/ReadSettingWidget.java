/*
 * Popup holding the reader settings: whether the status bar is shown, screen orientation, page
 * flip animation and volume key page turning. Each control's listener writes the chosen value to
 * the shared app setting and flushes it, then applies it to the host activity where that matters.
 * showAtLocation loads the stored values into the controls before showing the popup. While it does
 * so, isInit is true so the listeners ignore those programmatic checks.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.braletor.base.model.setting.ScreentOrientation;
import com.braletor.base.Tools;
import com.braletor.base.model.setting.FlipType;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWNovelReadActivity;

public class ReadSettingWidget  extends ReadMenuBasePopupWindow {
    private CheckBox mShowSystemStatusBar;
    private RadioButton mOriLand, mOriPort, mOriSensor;
    private RadioButton mVolKeyOn, mVolKeyOff;
    /**
     * Set while showAtLocation copies stored settings into the controls. Each listener returns
     * early while it is true, so loading the popup neither saves nor repaints.
     */
    private boolean isInit = false;

    /**
     * Inflates the layout with the application context and no parent, then wires one listener per
     * setting group. The orientation and volume buttons are kept because showAtLocation checks
     * them. The flip buttons are looked up again on each show.
     */
    public ReadSettingWidget(XWNovelReadActivity readActivity) {
        super(readActivity);
        LayoutInflater inflater = LayoutInflater
                .from(readActivity.getApplicationContext());
        View root = inflater.inflate(R.layout.ft_reader_setting_dialog, null);
        setContentView(root);
        mShowSystemStatusBar = (CheckBox)findChildView(R.id.ft_reader_show_status_bar);
        mShowSystemStatusBar.setOnCheckedChangeListener(mShowStatusBarListener);

        RadioGroup oriConfigList = (RadioGroup)findChildView(R.id.reader_setting_read_orientation);
        oriConfigList.setOnCheckedChangeListener(mOriChangeListener);
        mOriLand = (RadioButton)findChildView(R.id.reader_setting_read_landscape);
        mOriPort = (RadioButton)findChildView(R.id.reader_setting_read_portait);
        mOriSensor = (RadioButton)findChildView(R.id.reader_setting_read_sensor);

        RadioGroup pageConfigList = (RadioGroup)findChildView(R.id.reader_setting_dialog_middle_turnpage_animation_style);
        pageConfigList.setOnCheckedChangeListener(mPageChangeListener);

        RadioGroup volKeyConfigList = (RadioGroup)findChildView(R.id.reader_setting_volume_key);
        volKeyConfigList.setOnCheckedChangeListener(mVolKeyChangeListener);
        mVolKeyOn = (RadioButton)findChildView(R.id.reader_setting_volume_key_open);
        mVolKeyOff = (RadioButton)findChildView(R.id.reader_setting_volume_key_close);

    }
    private CompoundButton.OnCheckedChangeListener mShowStatusBarListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if(isInit){
                return;
            }
            // The value is saved and flushed before the repaint, so the repaint reads the new
            // setting.
            XApp.getInstance().getAppSetting().setStatebar(isChecked);
            XApp.getInstance().getAppSetting().flush();

            final XWNovelReadActivity activity = activityRef!= null ? activityRef.get() : null;
            if(activity!=null&&!activity.isFinishing()){
                activity.repaintForcely();
            }
        }
    };
    private RadioGroup.OnCheckedChangeListener mOriChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            if(isInit){
                return;
            }
            // stored orientation values: 2 landscape, 0 sensor, 1 portrait
            int ori ;
            switch (id){
                case R.id.reader_setting_read_landscape:
                    ori = ScreentOrientation.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case R.id.reader_setting_read_portait:
                    ori = ScreentOrientation.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case R.id.reader_setting_read_sensor:
                    ori = ScreentOrientation.SCREEN_ORIENTATION_SENSOR;
                    break;
                default:
                    // Any id outside the three buttons falls back to portrait.
                    ori = ScreentOrientation.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
            XApp.getInstance().getAppSetting().setOrientation(ori);
            XApp.getInstance().getAppSetting().flush();

            final XWNovelReadActivity activity = activityRef!= null ? activityRef.get() : null;
            if(activity!=null&&!activity.isFinishing()){
                // Applied immediately to the live activity, and the popup is dismissed whether or
                // not an activity was available.
                Tools.setScreenOrientation(activity,ori);
            }
            dismiss();

        }
    };
    private RadioGroup.OnCheckedChangeListener mPageChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            if(isInit){
                return;
            }
            FlipType type;
            switch (id){
                case R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_none:
                    type = FlipType.none;
                    break;
                case R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_slide:
                    type = FlipType.slide;
                    break;
                case R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_curl:
                    type = FlipType.curl;
                    break;
                case R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_overlap:
                    type = FlipType.overLap;
                    break;
                case R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_vertical:
                    type = FlipType.vertical;
                    break;
                default:
                    // Unknown ids fall back to no animation.
                    type  = FlipType.none;
                    break;
            }
            if(type!=null) {
                XApp.getInstance().getAppSetting().setReadFlipType(type);
                XApp.getInstance().getAppSetting().flush();
                final XWNovelReadActivity activity = activityRef!= null ? activityRef.get() : null;
                if(activity!=null&&!activity.isFinishing()){
                    activity.repaintForcely();
                }
            }

        }
    };
    private RadioGroup.OnCheckedChangeListener mVolKeyChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            if(isInit){
                return;
            }
            boolean on;
            // Any checked id other than the open button counts as off.
            on = R.id.reader_setting_volume_key_open==id;
            XApp.getInstance().getAppSetting().setFilp_volume(on);
            XApp.getInstance().getAppSetting().flush();
        }
    };

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Landscape caps the height at three fifths of the screen using integer division, so 1080
        // pixels gives 1080/5*3 = 648. Portrait wraps the content, and any other configuration
        // value leaves the height as it was. Since context is read here, this must not run after
        // destroy.
        int ori = context.getResources().getConfiguration().orientation;
        if(ori == Configuration.ORIENTATION_LANDSCAPE){
            DisplayMetrics metrics = new DisplayMetrics();
            int height = context.getResources().getDisplayMetrics().heightPixels/5*3;
            setHeight(height);
        }else if(ori == Configuration.ORIENTATION_PORTRAIT){
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        isInit = true;
        boolean showStatus = XApp.getInstance().getAppSetting().isStatebar();
        mShowSystemStatusBar.setChecked(showStatus);

        int oriStaus = XApp.getInstance().getAppSetting().getOrientation();
        // Any stored value other than landscape or sensor checks the portrait button.
        if(oriStaus == ScreentOrientation.SCREEN_ORIENTATION_LANDSCAPE){
            mOriLand.setChecked(true);
        }else if(oriStaus == ScreentOrientation.SCREEN_ORIENTATION_SENSOR){
            mOriSensor.setChecked(true);
        }else{
            mOriPort.setChecked(true);
        }

        RadioButton cursorOverlap = (RadioButton) findChildView(R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_overlap);
        RadioButton cursorNone = (RadioButton)findChildView(R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_none);
        RadioButton cursorSlide = (RadioButton)findChildView(R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_slide);
        RadioButton cursorCurl = (RadioButton)findChildView(R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_curl);
        RadioButton cursorVertical = (RadioButton)findChildView(R.id.reader_setting_dialog_middle_turnpage_animation_style_cursor_vertical);
        FlipType flipType = XApp.getInstance().getAppSetting().getReadFlipType();
        // Any flip type outside slide, overlap, curl and vertical, including null, checks the
        // no-animation button.
        if(flipType== FlipType.slide){
            cursorSlide.setChecked(true);
        }else if(flipType== FlipType.overLap){
            cursorOverlap.setChecked(true);
        }else if(flipType== FlipType.curl){
            cursorCurl.setChecked(true);
        }else if(flipType== FlipType.vertical){
            cursorVertical.setChecked(true);
        }else{
            cursorNone.setChecked(true);
        }

        boolean volState = XApp.getInstance().getAppSetting().isFilp_volume();
        if(volState){
            mVolKeyOn.setChecked(true);
        }else{
            mVolKeyOff.setChecked(true);
        }
        // Cleared before the popup is shown, so later taps by the user reach the listeners again.
        isInit =false;
        super.showAtLocation(parent, gravity, x, y);
    }

    public void destroy(){
        this.context = null;
    }
}
