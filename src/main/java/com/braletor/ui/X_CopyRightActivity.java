package com.braletor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.read.BB_CommonText;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;

import java.util.List;

public class X_CopyRightActivity extends BaseAppCompatActivity  {

	private Handler mMainHandler = null;

	public static Intent Instance(Context context) {
		Intent i = new Intent(context, X_CopyRightActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xw_copyright_act);

		mMainHandler = new Handler(Looper.getMainLooper());

		Toolbar actionbarToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(actionbarToolbar);
        getSupportActionBar().setTitle(R.string.xw_title_left_item_copyright);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarCompat.compat(this);
		actionbarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The loading indicator hides in the callback whatever the outcome; with an error or no
		// rows, the text view is left unchanged.
		showLoading();
		
		BmobQuery<BB_CommonText> query = new BmobQuery<BB_CommonText>();
		query.addWhereEqualTo("onLine", true);
		query.addWhereEqualTo("type", BB_CommonText.copyright);
		query.findObjects(new FindListener<BB_CommonText>() {

			@Override
			public void done(List<BB_CommonText> list, BmobException e) {
				if (list != null && !list.isEmpty()) {
					BB_CommonText txt = list.get(0);
					setData(txt);
				}
				dismissLoading();
			}
		});
	}

	public void setData(BB_CommonText txt) {

	    // The escaped regex matches the literal "{$App}", so "© {$App}" becomes "©" followed by
	    // the app name.
	    txt.content = txt.content.replaceAll("\\{\\$App\\}", getResources().getString(R.string.app_name));

	    if (AppSettings.getInstance().isTransLanMode()) {
            txt.content = ContentUtils.s2t(txt.content);
        }

        ((TextView)findViewById(R.id.txt_tip)).setText(Html.fromHtml(txt.content));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes pending callbacks and drops the handler once the screen is destroyed.
		mMainHandler.removeCallbacks(null, null);
		mMainHandler = null;
	}

}
