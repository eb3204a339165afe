/*
 * Shows the privacy text fetched from the server. onCreate sets the toolbar title, shows a loading
 * indicator and queries for BB_CommonText rows that are online and of the privacy type. When the
 * list is non-empty, setData renders the first row as HTML. The loading indicator is dismissed
 * whatever the outcome.
 */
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

public class X_PrivacyRightActivity extends BaseAppCompatActivity {

    private Handler mMainHandler = null;

    public static Intent Instance(Context context) {
        return new Intent(context, X_PrivacyRightActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_copyright_act);
        // Created here and cleared in onDestroy; nothing is posted to it in this class.
        mMainHandler = new Handler(Looper.getMainLooper());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is set on the Toolbar before it becomes the support action bar, so that the
        // action bar shows it.
        toolbar.setTitle(R.string.xw_hint_title_privacy);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //状态栏兼容
        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showLoading();
        BmobQuery<BB_CommonText> query = new BmobQuery<BB_CommonText>();
        query.addWhereEqualTo("onLine", true);
        query.addWhereEqualTo("type", BB_CommonText.privacy);
        query.findObjects(new FindListener<BB_CommonText>() {
            @Override
            public void done(List<BB_CommonText> list, BmobException e) {
                // A null list, which comes with an error, and an empty list both leave the text
                // view unchanged.
                if (list != null && !list.isEmpty()) {
                    BB_CommonText tip = list.get(0);
                    setData(tip);
                }
                dismissLoading();
            }
        });
    }

    /**
     * Every literal "{$App}" in the content becomes the app name. The text is passed through
     * ContentUtils.s2t when isTransLanMode is set and rendered as HTML. tip.content is overwritten
     * in place.
     */
    public void setData(BB_CommonText tip) {
        tip.content = tip.content.replaceAll("\\{\\$App\\}", getResources().getString(R.string.app_name));
        if (AppSettings.getInstance().isTransLanMode()) {
            tip.content = ContentUtils.s2t(tip.content);
        }
        ((TextView) findViewById(R.id.txt_tip)).setText(Html.fromHtml(tip.content));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null for both arguments clears all pending callbacks and messages before the
        // reference is dropped.
        mMainHandler.removeCallbacks(null, null);
        mMainHandler = null;
    }
}
