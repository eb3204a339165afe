/*
 * Turns connectivity-change broadcasts into a message on the default HermesEventBus. It reads the
 * Wi-Fi and mobile NetworkInfo states and posts 513 when Wi-Fi is connected or when the mobile
 * subtype passes NetStateManager.is4GorWifi. It posts 514 for any other connected mobile subtype
 * and 515 otherwise. The checks mirror NetStateManager.getNetWorkState.
 */
package com.braletor.as.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brimeto.base.utils.XMessage;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class NetStateBroadcastReceiver extends BroadcastReceiver {
    public static String NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals(NET_CHANGE_ACTION)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // When the service is missing, nothing is posted at all, not even 515.
            if (connectivityManager == null) {
                return;
            }
            // wifi
            NetworkInfo.State wifiState = null;
            // 流量
            NetworkInfo.State mobileState = null;

            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                wifiState = networkInfo.getState();
            }
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                mobileState = networkInfo.getState();
            }

            // Wi-Fi is tested first, so when both Wi-Fi and mobile report CONNECTED, only 513 is
            // posted.
            if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
                // 无线网络连接成功
                HermesEventBus.getDefault().post(XMessage.obtain(513));
            } else if (mobileState != null && NetworkInfo.State.CONNECTED == mobileState) {
                // 手机网络连接成功，4G 与 wifi 发送同一消息
                boolean is4G = NetStateManager.is4GorWifi(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getSubtype());
                // Example: an HSPA subtype makes is4GorWifi return false, so 514 is posted; an LTE
                // subtype gives 513.
                if (!is4G) {
                    HermesEventBus.getDefault().post(XMessage.obtain(514));
                } else {
                    HermesEventBus.getDefault().post(XMessage.obtain(513));
                }
            } else {
                // 断开连接
                HermesEventBus.getDefault().post(XMessage.obtain(515));
            }
        }
    }
}
