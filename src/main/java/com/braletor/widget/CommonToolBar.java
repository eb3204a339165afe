/*
 * Compound bar that inflates a favourite view and rate-up and rate-down text views, and forwards
 * their clicks to an OnItemListener acting on one IRateObject. init wires the click handlers at
 * construction. setData later supplies the item and listener and copies the item's selected states
 * and formatted counts into the views. After each click, the handler reads state back from the
 * item, so the listener must update that object itself.
 */
package com.braletor.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.ToastUtil;
import com.braletor.read.R;

public class CommonToolBar extends LinearLayout {
	
	/**
	 * Holds the item bound by setData and stays null until then. Every click handler reads it, and
	 * the rate-down handler does so before checking for a listener.
	 */
	private IRateObject mData;
	
	/**
	 * Only doFav's return value is used, as the favourite view's new selected state. The results
	 * of doRateUp and doRateDown are ignored here.
	 */
	public interface OnItemListener {
		public boolean doRateUp(IRateObject item);
		public boolean doRateDown(IRateObject item);
		public boolean doFav(IRateObject item);
		public void doShare(IRateObject item);
	}
	public interface IRateObject{
		public int Rateup();
		public int RateDown();
		public boolean hasRateUp();
		public boolean hasRateDown();
		public boolean hasFaved();
		public void setRateUp();
		public void setRateDown();
	}
	
	OnItemListener itemListener;
	public CommonToolBar(Context context) {
		super(context);
		init(context);
	}
	
	public CommonToolBar(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CommonToolBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void setData(IRateObject data,OnItemListener listener) {
		itemListener = listener;
		mData = data;
		findViewById(R.id.txt_fav).setSelected(mData.hasFaved());
		findViewById(R.id.txt_fav).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(itemListener!=null){
					boolean bfav = itemListener.doFav(mData);
					v.setSelected(bfav);
				}
			}
		});
		// The text views are looked up only here, so the rate-up count refresh depends on setData
		// having run.
		txtRateUp = (TextView) findViewById(R.id.txt_rateup);
		txtRateUp.setSelected(mData.hasRateUp());
		txtRateDown = (TextView) findViewById(R.id.txt_ratedown);
		txtRateDown.setSelected(mData.hasRateDown());
		XMViewUtil.setText(txtRateUp, ContentUtils.formatNumber(mData.Rateup()));
		XMViewUtil.setText(txtRateDown, ContentUtils.formatNumber(mData.RateDown()));
	}

	private TextView txtRateUp;
	private TextView txtRateDown;
	private void init(Context context){
		LayoutInflater.from(context).inflate(R.layout.xw_common_item_bottom_bar,this);
		findViewById(R.id.txt_fav).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(itemListener!=null){
					boolean bfav = itemListener.doFav(mData);
					v.setSelected(bfav);
				}
			}
		});
		findViewById(R.id.txt_rateup).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(itemListener!=null){
					// A vote in either direction blocks both buttons. For example, with
					// hasRateDown true, tapping rate-up shows the rate-down hint and returns
					// without calling the listener.
					if(mData.hasRateDown()) {
						ToastUtil.showToast(getResources().getString(R.string.xw_hint_has_rate_down));
						return;
					}
					if(mData.hasRateUp()) {
						ToastUtil.showToast(getResources().getString(R.string.xw_hint_has_rate_up));
						return;
					}
					itemListener.doRateUp(mData);
					// The selection and count are re-read from mData, so a listener that declines
					// the vote leaves the view unchanged.
					v.setSelected(mData.hasRateUp());
					XMViewUtil.setText(txtRateUp, ContentUtils.formatNumber(mData.Rateup()));
				}
			}
		});
		findViewById(R.id.txt_ratedown).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mData.hasRateDown()) {
					ToastUtil.showToast(getResources().getString(R.string.xw_hint_has_rate_down));
					return;
				}
				if(mData.hasRateUp()) {
					ToastUtil.showToast(getResources().getString(R.string.xw_hint_has_rate_up));
					return;
				}
				if(itemListener!=null){
					itemListener.doRateDown(mData);
					v.setSelected(mData.hasRateDown());
					XMViewUtil.setText(txtRateDown, ContentUtils.formatNumber(mData.RateDown()));
				}
			}
		});
	}
}
