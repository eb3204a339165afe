/*
 * Classifies the current connection as a NetState by querying ConnectivityManager for the Wi-Fi
 * and mobile NetworkInfo entries. A connected Wi-Fi network wins. A connected mobile network is
 * split into 4G or GPRS by passing its subtype to is4GorWifi. Anything else, including a missing
 * service, yields NetState_NoNet. NetStateBroadcastReceiver calls is4GorWifi for the same split.
 */
package com.braletor.as.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetStateManager {

    public static enum NetState {
        NetState_NoNet(0), NetState_WIFI(1), NetState_GPRS(2), NetState_4G(3);
        private final int mVal;

        NetState(int val) {
            mVal = val;
        }
    }


    /**
     * 获取当前网络的状态
     *
     * @param context 上下文
     * @return 返回网络状态
     */
    public static NetState getNetWorkState(Context context) {
        ConnectivityManager cma = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service is treated as having no network instead of throwing.
        if (cma == null) {
            return NetState.NetState_NoNet;
        }
        // wifi
        NetworkInfo.State wifiState = null;
        // 流量
        NetworkInfo.State mobileState = null;

        // Either lookup may return null; the state then stays null and simply fails its CONNECTED
        // test below.
        NetworkInfo networkInfo = cma.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            wifiState = networkInfo.getState();
        }
        networkInfo = cma.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            mobileState = networkInfo.getState();
        }

        if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
            // 无线网络连接成功
            return NetState.NetState_WIFI;
        } else if (mobileState != null && NetworkInfo.State.CONNECTED == mobileState) {
            // 手机网络连接成功
            boolean is4G = is4GorWifi(cma.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getSubtype());
            // Example: mobile CONNECTED with subtype NETWORK_TYPE_EDGE makes is4GorWifi return
            // false, so NetState_GPRS is returned.
            return is4G ? NetState.NetState_4G : NetState.NetState_GPRS;

        }
        // 无网络连接
        return NetState.NetState_NoNet;
    }

    /**
     * Returns true only for NETWORK_TYPE_LTE. Every listed type and any unlisted value return
     * false.
     */
    public static boolean is4GorWifi(int netType) {
        switch (netType) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            default:
                return false;
        }
    }
}
