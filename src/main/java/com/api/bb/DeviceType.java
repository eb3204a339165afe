/*
 * Collects device and app details once, from Build and the package manager, and caches them in one
 * shared instance. toString renders that instance with Gson as compact JSON under one-letter keys.
 */
package com.api.bb;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.braletor.ui.XApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceType {
    // JSON keys of toString() are kept as the app sends them
    @SerializedName("f")
    String deviceBrand;
    @SerializedName("e")
    String deviceModel;
    @SerializedName("g")
    String osReleaseVersion;
    @SerializedName("b")
    String appVersionCode;
    @SerializedName("a")
    String appVersionName;
    @SerializedName("d")
    String sdkVersion;
    @SerializedName("c")
    String packageName;

    /**
     * Gson skips static fields, so this cached reference never shows up in the JSON.
     */
    private static DeviceType deviceType;

    public static DeviceType Instance() {
        // The instance is cached before its fields are filled. If the package lookup throws, the
        // cached object keeps null fields and later calls return it without trying again. Gson
        // then leaves those null keys out of the JSON.
        if (deviceType == null) {
            deviceType = new DeviceType();
            PackageManager packageManager = XApp.getInstance().getApplicationContext().getPackageManager();
            try {
                PackageInfo info = packageManager.getPackageInfo(XApp.getInstance().getApplicationContext().getPackageName(), 0);
                deviceType.sdkVersion = Build.VERSION.SDK_INT + "";
                deviceType.packageName = info.packageName;
                // Model, brand and OS release are URL-encoded as UTF-8, so a value with a space,
                // such as "A B", is stored as "A+B". The package name and version name are stored
                // unencoded.
                deviceType.deviceModel = URLEncoder.encode(Build.MODEL, "utf-8");
                deviceType.deviceBrand = URLEncoder.encode(Build.BRAND, "utf-8");
                deviceType.appVersionCode = Integer.toString(info.versionCode);
                deviceType.appVersionName = info.versionName;
                deviceType.osReleaseVersion = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return deviceType;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
