/*
 * Holds fixed client identification values (version name and code, application name, market id,
 * channel, uid and package name) behind one lazily created shared instance. Instance() builds the
 * object once and fills it with init(). Each string getter calls init() again when its own field
 * is empty, and getVersionCode does so while the code is still -1. As a result, values appear even
 * on an object made with the public default constructor.
 */
package com.braletor.app.util.client;

import android.text.TextUtils;

public class ClientParams {
    /**
     * Shared instance; it is created only inside the synchronized Instance().
     */
    private static ClientParams clientParams;
    /**
     * 市场id
     */
    private String mCnid;
    private String mSvnCode;
    private String mUmengChannel;
    /**
     * 版本号
     */
    private int mVersionCode = -1;

    private String mApplicationName;
    private String uid = "5460334";

    public static final synchronized ClientParams Instance() {
        if (clientParams == null) {
            clientParams = new ClientParams();
            clientParams
                    .init();
        }
        return clientParams;
    }

    /**
     * 版本名称
     */
    private String mVersionName;

    /**
     * Returns this so calls can be chained. Passing null or "" makes the next getVersionName call
     * run init(), which restores "2.1.0" and rewrites every other field as well.
     */
    public ClientParams setVersionName(String versionName) {
        this.mVersionName = versionName;
        return this;
    }
    public void init() {
        mVersionName = "2.1.0";
        mVersionCode = 70;
        mApplicationName = "cxb";
        mCnid = "1062";
        mSvnCode = "8546";
        mUmengChannel = "FreeShu_damai7";
    }

    public String getCnid() {
        if (TextUtils.isEmpty(mCnid)) {
            init();
        }
        return mCnid;
    }


    public String getVersionName() {
        if (TextUtils.isEmpty(mVersionName))
            init();
        return mVersionName;
    }

    public String getApplicationName() {
        if (TextUtils.isEmpty(mApplicationName))
            init();
        return mApplicationName;
    }

    public String getUmengChannel() {

        if (TextUtils.isEmpty(mUmengChannel))
            init();
        return mUmengChannel;
    }

    /**
     * 获取版本号
     *
     * @return 当前应用的版本号
     */
    public int getVersionCode() {
        if (mVersionCode == -1)
            init();
        return mVersionCode;
    }

    public String getUid() {
        return uid;
    }

    /**
     * 返回 Android 包名
     */
    public String getPkgName() {
        return "com.mianfeia.book";
    }
}
