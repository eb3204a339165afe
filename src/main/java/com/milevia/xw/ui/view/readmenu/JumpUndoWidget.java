/*
 * Compound reading-menu strip that inflates its own layout, shows a catalog label and a percentage
 * text, and forwards taps on its undo and auto-read controls to one registered callback. The host
 * sets the callback with setCallBack and feeds text through initCataView and setPercent. It calls
 * showUndoButton to bring the undo control back after a tap has hidden it, and destroy drops the
 * callback so later taps only hide the undo control.
 */
package com.milevia.xw.ui.view.readmenu;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletor.read.R;

public class JumpUndoWidget extends LinearLayout implements View.OnClickListener {
	private TextView mCataTv, mPercentTv;
	private JumpUndoCallback mCallback;

	public JumpUndoWidget(Context context) {
		super(context);
		initView(context);
	}

	public JumpUndoWidget(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public JumpUndoWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public void setCallBack(JumpUndoCallback callback) {
		mCallback = callback;
	}

	/**
	 * All three constructors run this, so the child views and click wiring exist however the view
	 * is created; the layout is attached directly to this LinearLayout.
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.ft_wgt_read_progress_undo_layout, this);
		findViewById(R.id.read_menu_jump_undo).setOnClickListener(this);
		mCataTv = (TextView) findViewById(R.id.read_menu_jump_cate);
		mPercentTv = (TextView) findViewById(R.id.tv_mark);
		findViewById(R.id.txt_auto_read).setOnClickListener(this);
	}

	public void initCataView(String curContent) {
		// Null or empty text hides the label with GONE so it takes no space.
		if (TextUtils.isEmpty(curContent)) {
			mCataTv.setVisibility(GONE);
		} else {
			mCataTv.setVisibility(VISIBLE);
			mCataTv.setText(curContent);
		}
	}

	public void setPercent(String percent) {
		mPercentTv.setText(percent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.read_menu_jump_undo:
			if (mCallback != null) {
				mCallback.undo();
			}
			// The undo control hides itself even with no callback, and stays INVISIBLE, keeping
			// its space, until showUndoButton is called.
			v.setVisibility(INVISIBLE);
			break;
		case R.id.txt_auto_read:
			if (mCallback != null) {
				mCallback.autoRead();
			}
			break;
		}
	}

	public void showUndoButton() {
		findViewById(R.id.read_menu_jump_undo).setVisibility(VISIBLE);
	}

	public void destroy() {
		mCallback = null;
	}

	public interface JumpUndoCallback {
		void undo();
		void autoRead();
	}
}
