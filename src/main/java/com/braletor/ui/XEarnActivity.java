/*
 * Activity that only calls the BaseAppCompatActivity onCreate and adds no behaviour of its own.
 */
package com.braletor.ui;

import android.os.Bundle;

import com.brimeto.base.activity.BaseAppCompatActivity;

public class XEarnActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }
}
