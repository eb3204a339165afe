/*
 * Popup for text-to-speech controls: speed buttons, a close button and two voice choices. Picking
 * a voice saves a role id to the app settings.
 */
package com.milevia.xw.ui.view.readmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braletor.app.util.AppSettings;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWNovelReadActivity;

public class ReadTTSWidget extends ReadMenuBasePopupWindow implements View.OnClickListener {

	private TextView mValueView;

	private Button mBtnIncrease;

	private Button mBtnDecrease;

	private Button mBtnCloseTTS;

	private TextView mBtnBoy;

	private TextView mBtnGirl;

	public ReadTTSWidget(XWNovelReadActivity readActivity) {
		super(readActivity);
		LayoutInflater inflater = LayoutInflater
				.from(readActivity.getApplicationContext());
		View v=inflater.inflate(R.layout.ft_read_menu_tts, null);
		setContentView(v);
		mValueView=(TextView)findChildView(R.id.txt_font_tip);
		mBtnIncrease=(Button)findChildView(R.id.txt_speak_speed_add);
		mBtnDecrease=(Button)findChildView(R.id.txt_speak_speed_sub);
		mBtnCloseTTS=(Button)findChildView(R.id.txt_close_tts);
		mBtnCloseTTS.setOnClickListener(this);
		mBtnBoy=(TextView)findChildView(R.id.txt_boy);
		mBtnGirl=(TextView)findChildView(R.id.txt_girl);

		mBtnGirl.setOnClickListener(this);
		mBtnBoy.setOnClickListener(this);
		mBtnDecrease.setOnClickListener(this);
		mBtnIncrease.setOnClickListener(this);
	}

	private void setSpeakSpeed(int speed){
		// Label text is the localized speed prefix followed directly by the number, so a speed of
		// 5 appends "5".
		mValueView.setText(XApp.getInstance().getApplicationContext().getResources().getString(R.string.str_speak_speed) + speed);
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		// the speed buttons trigger no action
		if (viewId != R.id.txt_speak_speed_sub &&
				viewId != R.id.txt_speak_speed_add) {
			// This branch only reads the activity reference and calls nothing on it.
			if(viewId == R.id.txt_close_tts){
				if (activityRef != null) {
					final XWNovelReadActivity activity = activityRef.get();
				}
			}else if(viewId==R.id.txt_girl){
				// Only the role id is stored. The popup's views are not updated to show the
				// choice.
				AppSettings.getInstance().saveTTSRoleId("bd_girl");

			}else if(viewId==R.id.txt_boy){
				AppSettings.getInstance().saveTTSRoleId("bd_boy");
			}
		}
	}
}
