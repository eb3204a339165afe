/*
 * Activity subclass of BaseAppCompatActivity with no behaviour of its own.
 */
package com.braletor.ui;

import com.brimeto.base.activity.BaseAppCompatActivity;

public class XDiamondActivity extends BaseAppCompatActivity {
}
