/*
 * Floating widget in the reading screen that toggles between two language modes, opens the
 * subscription pay screen, and toggles whether the book is a favourite. The mode label and the
 * favourite state are read back from settings or the activity after each change, and the favourite
 * state is refreshed whenever the widget becomes visible. Activity actions need init to have been
 * called first; without it those actions are skipped.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.base.utils.XMessage;
import com.braletor.app.util.AppSettings;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XPayActivity;
import com.braletor.ui.XWNovelReadActivity;

import java.lang.ref.WeakReference;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class ReadTranslationWidget extends FrameLayout implements View.OnClickListener {
	private Context mContext;
	private TextView mLanModeName;
	private View txtFav;
	private WeakReference<XWNovelReadActivity> mWRActivity;

	public ReadTranslationWidget(Context context) {
		super(context);
		initViews(context);
	}

	public ReadTranslationWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ReadTranslationWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public void init(final XWNovelReadActivity readActivity) {
		mWRActivity = new WeakReference<XWNovelReadActivity>(readActivity);
	}


	private void initViews(Context context) {
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.ft_read_lan_mode_convert_float_widget, this);
		mLanModeName = (TextView) findViewById(R.id.ft_txt_lan_mode_name);
		// The label shows one of two characters, chosen by the stored language mode.
		String mode = AppSettings.getInstance().isTransLanMode() ? "简" : "繁";
		mLanModeName.setText(mode);
		this.findViewById(R.id.v_trans).setOnClickListener(this);
		this.findViewById(R.id.txt_vip).setOnClickListener(this);
		this.txtFav = this.findViewById(R.id.txt_fav);
		this.txtFav.setOnClickListener(this);
		this.findViewById(R.id.v_tts).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		// The mode is saved and applied only while the activity is alive. The event post and label
		// refresh always run, and updateView re-reads the setting, so the label matches what was
		// stored.
		if (viewId == R.id.v_trans) {
			boolean transLanMode = AppSettings.getInstance().isTransLanMode();
			final XWNovelReadActivity readActivity = mWRActivity != null ? mWRActivity.get() : null;

			if (readActivity != null && !readActivity.isFinishing()) {
				AppSettings.getInstance().saveTransLanMode(!transLanMode);
				readActivity.doChangeLanMode();
			}
			HermesEventBus.getDefault().post(XMessage.obtain(270));
			updateView();
		} else if (viewId == R.id.txt_vip) {
			// Opens the pay screen from the application context using the intent that XPayActivity
			// builds.
			XApp.getInstance().startActivity(XPayActivity.InstanceForSub(XApp.getInstance()));
		} else if (viewId == R.id.txt_fav) {
			final XWNovelReadActivity readActivity = mWRActivity != null ? mWRActivity.get() : null;
			if (readActivity != null && !readActivity.isFinishing()) {
				readActivity.doChangeFavBook();
				// The favourite state is read back from the activity after the toggle, not flipped
				// locally.
				final boolean isBook = readActivity.isFavBook();
				txtFav.setSelected(isBook);
			}
		}
	}

	public void updateView() {
		String mode = AppSettings.getInstance().isTransLanMode() ? "简" : "繁";
		mLanModeName.setText(mode);
	}

	/**
	 * Clears the activity reference. Every path that uses it checks for null, so later clicks skip
	 * the activity actions.
	 */
	public void onDestroy() {
		mWRActivity = null;
	}
	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// On becoming visible, the favourite button is synced with the activity's current state.
		if(visibility == View.VISIBLE) {
			final XWNovelReadActivity readActivity = mWRActivity != null ? mWRActivity.get() : null;
			if (readActivity != null && !readActivity.isFinishing()) {
				final boolean tmp = readActivity.isFavBook();
				txtFav.setSelected(tmp);
			}
		}
	}
}
