/*
 * Hosts an XFavTaleFragment under a toolbar titled "我的收藏". Its back arrow finishes the activity.
 */
package com.braletor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.brimeto.base.activity.BaseAppCompatActivity;
import com.braletor.read.R;
import com.braletor.read.kikat.StatusBarCompat;

/**
 * The drawer's list of favourite articles (XFavTaleFragment).
 */
public class X_XWSubBookListActivity extends BaseAppCompatActivity {

    public static Intent Instance(Context context) {
        Intent intent = new Intent(context, X_XWSubBookListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x_xw_sub_book_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("我的收藏");
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called after setContentView, since on API 19-20 it changes the content view.
        StatusBarCompat.compat(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Adds the fragment only on first creation. After recreation the FragmentManager restores
        // the earlier one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.f_container, new XFavTaleFragment())
                    .commit();
        }
    }
}
