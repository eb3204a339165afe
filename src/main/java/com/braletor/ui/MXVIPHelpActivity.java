/*
 * Shows the VIP help page, whose text is fetched from Bmob. onCreate sets up the toolbar, shows
 * the loading indicator and queries BB_CommonText rows that are online and of type vip_help. The
 * first match goes through setData, which fills in the app name, optionally converts the text and
 * renders it as HTML. The loading indicator is dismissed whether or not a row arrives.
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

public class MXVIPHelpActivity extends BaseAppCompatActivity {
    private Handler mMainHandler = null;

    public static Intent Instance(Context context) {
        Intent intent = new Intent(context, MXVIPHelpActivity.class);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP brings back an existing
        // instance by clearing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return  intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xw_pay_help_act);
        mMainHandler = new Handler(Looper.getMainLooper());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.xw_title_vip_help);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //透明状态栏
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
        query.addWhereEqualTo("type", BB_CommonText.vip_help);
        query.findObjects(new FindListener<BB_CommonText>() {
            @Override
            public void done(List<BB_CommonText> list, BmobException e) {
                // An error or an empty result leaves the text view as laid out, and the exception
                // is not inspected; dismissLoading runs in every case.
                if (list != null && !list.isEmpty() ) {
                     BB_CommonText p = list.get(0);
                     setData(p);
                }
                dismissLoading();
            }
        });
    }

    public void setData(BB_CommonText commonText) {
        // The regex escapes the braces and the $, so the literal "{$App}" becomes the app name.
        // Because this is replaceAll, a $ or a backslash in the app name would be read as
        // replacement syntax.
        commonText.content = commonText.content.replaceAll("\\{\\$App\\}", getResources().getString(R.string.app_name));
        // When the trans-language mode setting is on, the content is passed through
        // ContentUtils.s2t before display.
        if (AppSettings.getInstance().isTransLanMode()) {
           commonText.content = ContentUtils.s2t(commonText.content);
        }
        ((TextView) findViewById(R.id.txt_tip)).setText(Html.fromHtml(commonText.content));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMainHandler.removeCallbacks(null, null);
        mMainHandler = null;
    }
}
