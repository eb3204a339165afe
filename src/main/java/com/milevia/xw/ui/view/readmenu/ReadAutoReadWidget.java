/*
 * Popup panel for auto-reading that lets the user step the speed, pick one of two animation modes
 * and stop auto-read. Each speed tap reads the saved speed from AppSettings, adjusts and clamps
 * it, then updates the label, saves it and pushes it to the reading activity if that activity is
 * still live. The animation choice is written straight to AppSettings by a radio listener.
 * showAtLocation re-syncs the radio buttons from settings before each display, using isInit to
 * keep that sync from being saved back.
 */
package com.milevia.xw.ui.view.readmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.braletor.app.util.AppSettings;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWNovelReadActivity;

public class ReadAutoReadWidget extends ReadMenuBasePopupWindow implements View.OnClickListener {

	private Button mBtnIncrease;
	private Button mBtnDecrease;
	private Button mBtnCloseTTS;
	private TextView mValueView;

	/**
	 * True only while showAtLocation checks radio buttons from stored settings; the radio listener
	 * returns early then.
	 */
	private boolean isInit = false;
	private RadioGroup.OnCheckedChangeListener mPageChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (isInit) {
				return;
			}
			// Any checked id other than the second animation button saves mode 0;
			// reader_animation_2 saves 1.
			int mode = 0;
			switch (checkedId) {
			case R.id.reader_animation_2:
				mode = 1;
				break;
			}
			AppSettings.getInstance().saveAutoReadAnimationType(mode);
		}
	};

	private void setSpeed(int speed) {
		mValueView.setText(XApp.getInstance().getApplicationContext().getResources().getString(R.string.hint_read_speed) + speed);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		XWNovelReadActivity activity = null;
		int autoReadSpeed;
		if (id == R.id.txt_speak_speed_sub) {
			autoReadSpeed = AppSettings.getInstance().getAutoReadSpeed();
			// Steps down by 2 with a floor of 1, e.g. a saved speed of 2 becomes 0 and is raised
			// to 1.
			autoReadSpeed = autoReadSpeed - 2;
			if (autoReadSpeed < 1) {
				autoReadSpeed = 1;
			}
			setSpeed(autoReadSpeed);
			AppSettings.getInstance().saveAutoReadSpeed(autoReadSpeed);
			// The activity reference may be missing or yield null, so the speed is only pushed
			// when a live, unfinished activity is found; it is saved either way.
			if(activityRef != null){
	        	        activity = activityRef.get();
	        	}
			if (activity != null && !activity.isFinishing()) {
				activity.setAutoReadSpeed(autoReadSpeed);
			}
		} else if (id == R.id.txt_speak_speed_add) {
			autoReadSpeed = AppSettings.getInstance().getAutoReadSpeed();
			autoReadSpeed = autoReadSpeed + 2;
			// Ceiling of 100, e.g. 99 + 2 = 101 is stored as 100.
			if (autoReadSpeed > 100) {
				autoReadSpeed = 100;
			}
			setSpeed(autoReadSpeed);
			AppSettings.getInstance().saveAutoReadSpeed(autoReadSpeed);
			
			
			if(activityRef != null){
   	        		activity = activityRef.get();
   	        	}
			if (activity != null && !activity.isFinishing()) {
				activity.setAutoReadSpeed(autoReadSpeed);
			}
		} else if (id == R.id.txt_close_tts) {
			// close auto read
			if(activityRef != null){
        	        	activity = activityRef.get();
        	        }
			// With no live activity the tap does nothing and the popup stays open.
			if (activity != null && ! activity.isFinishing()) {
				dismiss();
				activity.stopAutoRead();
			}
		}
	}

	public ReadAutoReadWidget(XWNovelReadActivity context) {
		super(context);
		setContentView(LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.ft_read_menu_autor_read, null));
		mValueView = (TextView)findChildView(R.id.txt_font_tip);
		mBtnIncrease = (Button)findChildView(R.id.txt_speak_speed_add);
		mBtnDecrease = (Button)findChildView(R.id.txt_speak_speed_sub);
		mBtnCloseTTS = (Button)findChildView(R.id.txt_close_tts);
		mBtnCloseTTS.setOnClickListener(this);
		mBtnDecrease.setOnClickListener(this);
		mBtnIncrease.setOnClickListener(this);
		
		((RadioGroup) findChildView(R.id.reader_auto_animation_mode)).setOnCheckedChangeListener(mPageChangeListener);
		
		// The label starts at the saved speed and afterwards changes only through the two speed
		// buttons.
		setSpeed(AppSettings.getInstance().getAutoReadSpeed());
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		RadioButton animation1 = (RadioButton) findChildView(R.id.reader_animation_1);
		RadioButton animation2 = (RadioButton) findChildView(R.id.reader_animation_2);
		isInit = true;
		if (AppSettings.getInstance().getAutoReadAnimationType() == 0) {
			animation1.setChecked(true);
		} else {
			animation2.setChecked(true);
		}
		isInit = false;
		super.showAtLocation(parent, gravity, x, y);
	}
}
