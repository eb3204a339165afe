/*
 * Network error panel with two buttons: refresh calls back to whatever listener the host
 * registered, and settings opens the system settings screen. The tip text comes from an HTML
 * string resource, so its markup is rendered as styling.
 */
package com.braletor.read.widget;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.widget.XMViewUtil;

public class NetworkErrorLayout extends FrameLayout {

    public interface OnRefreshListener {

        void onRefresh();

    }

    public NetworkErrorLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public NetworkErrorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Optional; it may be set or replaced at any time because the click handler reads it when
     * clicked, not when the button is wired.
     */
    private OnRefreshListener mListener;

    public void setRefreshListener(OnRefreshListener l) {
        mListener = l;
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ft_net_error_layout, this);
        TextView txtNetworkTip = (TextView) findViewById(R.id.txt_tip);
        // Reads the string through the application context, and Html.fromHtml turns its tags into
        // styled text before it is shown.
        XMViewUtil.setText(txtNetworkTip, Html.fromHtml(XApp.getInstance().getApplicationContext().getResources().getString(R.string.str_hint_network_error)));
        findViewById(R.id.btn_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener registered, the refresh button does nothing.
                if (null != mListener) {
                    mListener.onRefresh();
                }
            }
        });
        // Opens the system settings so the user can fix the connection
        findViewById(R.id.btn_setting).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActivity can throw, for example ActivityNotFoundException when nothing
                // handles the action; the exception is caught and logged, so the click has no
                // effect instead of crashing.
                try {
                    Intent intent = new Intent("android.settings.SETTINGS");
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
