/*
 * Popup panel for screen brightness and screen-keep-on time while reading. A check box switches
 * between system automatic brightness, stored as screenlight -1, and a manual 0–100 seek bar
 * value. A radio group picks a sleep time in milliseconds that is saved and then applied through
 * SystemSleepUtils. Every listener writes to the app settings and flushes them, while
 * showAtLocation sizes the popup for the orientation and loads the stored values into the controls
 * under isInit so the guarded listeners don't save them again.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.braletor.app.util.SystemSleepUtils;
import com.braletor.base.Tools;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWNovelReadActivity;

public class ReadBrightnessWidget extends ReadMenuBasePopupWindow {

	private SeekBar mLightSeekBar;
	private CheckBox mSysLightCb;
	private RadioButton mKeepOn1;
	private RadioButton mKeepOn5;
	private RadioButton mKeepOn10;
	private RadioButton mKeepOnAlways;
	private CompoundButton.OnCheckedChangeListener mUseSysLightListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Skips the programmatic setChecked made in showAtLocation.
			if (isInit) {
				return;
			}
			XWNovelReadActivity activity = null;
			if(activityRef != null){
			   activity = activityRef.get();
			}
			if (activity != null && !activity.isFinishing()) {
				// Checked stores -1 as the system-brightness marker; unchecked stores the seek
				// bar's current position and applies it. Settings are flushed even when no live
				// activity is found.
				if (isChecked) {
					XApp.getInstance().getAppSetting().setScreenlight(-1);
					Tools.setBrightnessAuto(activity);
				} else {
					XApp.getInstance().getAppSetting().setScreenlight(mLightSeekBar.getProgress());
					Tools.setBrightness(activity, mLightSeekBar.getProgress());
				}
			}
			XApp.getInstance().getAppSetting().flush();
		}
	};
	private SeekBar.OnSeekBarChangeListener mBrightnessChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags count, so the setProgress call in showAtLocation saves nothing.
			if (fromUser) {
				XApp.getInstance().getAppSetting().setScreenlight(progress);
				XApp.getInstance().getAppSetting().flush();
				// Moving the bar turns system brightness off; if the box was checked, its listener
				// fires too and stores the same progress.
				mSysLightCb.setChecked(false);
				XWNovelReadActivity activity = null;
				if(activityRef != null){
					activity = activityRef.get();
				}
				Tools.setBrightness(activity, mLightSeekBar.getProgress());
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * True only while showAtLocation fills the controls from stored settings; the check box and
	 * radio group listeners ignore changes then.
	 */
	private boolean isInit = false;

	private RadioGroup.OnCheckedChangeListener mKeeyOnChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (isInit) {
				return;
			}
			// -1 marks an unmatched checked id, for which nothing is saved; the other cases give
			// milliseconds, e.g. 5 * 60 * 1000 = 300000 for five minutes, and Integer.MAX_VALUE
			// for no timeout.
			int keepOnType = -1;
			switch (checkedId) {
			case R.id.reader_setting_dialog_middle_screen_protect_1_min:
				keepOnType = 60 * 1000;
				break;
			case R.id.reader_setting_dialog_middle_screen_protect_5_min:
				keepOnType = 5 * 60 * 1000;
				break;

			case R.id.reader_setting_dialog_middle_screen_protect_10_min:
				keepOnType = 10 * 60 * 1000;
				break;
			case R.id.reader_setting_dialog_middle_screen_protect_none:
				keepOnType = Integer.MAX_VALUE;
				break;
			}
			if(keepOnType != -1) {
				XApp.getInstance().getAppSetting().setSleepTime(keepOnType);
				XApp.getInstance().getAppSetting().flush();
				SystemSleepUtils.setSystemSleepTime(context);
			}
		}

	};

	public ReadBrightnessWidget(XWNovelReadActivity context) {
		super(context);

		setContentView(LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.ft_read_menu_brightness, null));
		mLightSeekBar = (SeekBar) findChildView(R.id.ft_reader_light_seekbar);
		mLightSeekBar.setOnSeekBarChangeListener(mBrightnessChangeListener);
		mSysLightCb = (CheckBox) findChildView(R.id.read_use_system_default);
		mSysLightCb.setOnCheckedChangeListener(mUseSysLightListener);
		((RadioGroup) findChildView(R.id.reader_setting_dialog_middle_screen_protect))
				.setOnCheckedChangeListener(mKeeyOnChangeListener);
		mKeepOn1 = (RadioButton) findChildView(R.id.reader_setting_dialog_middle_screen_protect_1_min);
		mKeepOn5 = (RadioButton) findChildView(R.id.reader_setting_dialog_middle_screen_protect_5_min);
		mKeepOn10 = (RadioButton) findChildView(R.id.reader_setting_dialog_middle_screen_protect_10_min);
		mKeepOnAlways = (RadioButton) findChildView(R.id.reader_setting_dialog_middle_screen_protect_none);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			DisplayMetrics dm = new DisplayMetrics();
			// Landscape uses three fifths of the screen height, divided first in integers, e.g.
			// 1080 / 5 * 3 = 648 pixels; portrait wraps content.
			int height = (context.getResources().getDisplayMetrics().heightPixels)/5*3;
			setHeight(height);
		}else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		}
		
		isInit = true;
		mSysLightCb.setChecked(XApp.getInstance().getAppSetting().getScreenlight() < 0);
		mLightSeekBar.setMax(100);
		// A negative stored value shows the bar at 20, which is what unchecking the box then
		// stores unless the bar is moved first.
		mLightSeekBar.setProgress(XApp.getInstance().getAppSetting().getScreenlight() < 0 ? 20 : XApp.getInstance().getAppSetting()
				.getScreenlight());
		switch (XApp.getInstance().getAppSetting().getSleepTime()) {
		case 60 * 1000:
			mKeepOn1.setChecked(true);
			break;
		// A stored three-minute time also checks the five-minute button; a value matching no case
		// leaves the group's selection unchanged.
		case 3 * 60 * 1000:
			mKeepOn5.setChecked(true);
			break;

		case 5 * 60 * 1000:
			mKeepOn5.setChecked(true);
			break;
		case 10 * 60 * 1000:
			mKeepOn10.setChecked(true);
			break;
		case Integer.MAX_VALUE:
			mKeepOnAlways.setChecked(true);
			break;
		}
		isInit = false;
		super.showAtLocation(parent, gravity, x, y);
	}
}
