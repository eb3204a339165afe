/*
 * Shows an about screen whose toolbar up arrow closes it and whose version line is built from the
 * installed package's versionName.
 */
package com.braletor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;

public class X_AboutActivity extends BaseAppCompatActivity
{

    private Handler mMainHandler = null;

    /**
     * The intent carries no extras; NEW_TASK lets a non-activity context start it.
     */
    public static Intent Instance(Context context)
    {
        Intent intent = new Intent(context, X_AboutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.ft_about_act);
        // The handler is bound to the main looper so that anything posted through it runs on the
        // UI thread; onDestroy releases it.
        mMainHandler = new Handler(Looper.getMainLooper());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.ft_title_left_item_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                X_AboutActivity.this.finish();
            }
        });
        TextView textView = (TextView) findViewById(R.id.txt_version);

        try
        {
            // The screen looks up its own package by name with no extra flags; for example,
            // versionName 1.2 gives "V1.2-[google-play]". If the lookup throws, txt_version keeps
            // whatever text the layout gave it.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            textView.setText("V" + packageInfo.versionName + "-[google-play]");
        }
        catch (Exception e)
        {
        }
    }



    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Callbacks are cleared before the field is nulled; the order matters because the call
        // needs the live handler.
        mMainHandler.removeCallbacks(null, null);
        mMainHandler = null;
    }
}
