/*
 * Models an app user stored through the Bmob object base class: profile fields, a VIP flag with an
 * optional yyyyMMdd expiry string, purchased-book ids, flags and a diamond count. A guest device
 * user is loaded lazily from a cache, or built and cached on first use. Identity between users
 * rests on a case-insensitive uid comparison.
 */
package com.braletor.api.beans;

import android.text.TextUtils;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobObject;

import com.brimeto.base.utils.ACache;
import com.braletor.read.R;
import com.braletor.ui.XApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AppUser extends BmobObject {

    private boolean isVIP = false;
    private String displayName = "";
    private String uid = "";
    private String headCover = "";
    public Set<String> payedBookIds = new HashSet<>();
    public String payedIds = "";
    public boolean removeADFlag = false;
    private int diamonds;
    private String transCode;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getHeadCover() {
        return headCover;
    }

    public void setHeadCover(String headCover) {
        this.headCover = headCover;
    }

    public boolean isVIP() {
        return isVIP;
    }

    public boolean isSuperVIP() {
        // Super VIP means VIP with no expiry date: an empty expiry string, or one that fails to
        // parse as yyyyMMdd, both make getVIPExpiredDate return null.
        return  isVIP && getVIPExpiredDate() == null;
    }

    public void setVIP(boolean VIP) {
        isVIP = VIP;
    }

    private String vipExpireDate = "";

    public String getStrVipExpireDate() {
        return vipExpireDate;
    }

    public Date getVIPExpiredDate(){
        if(TextUtils.isEmpty(getStrVipExpireDate())) return null;//永久VIP,不过期
        try {
            return vipExpireDateFormat.parse(getStrVipExpireDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * One formatter is shared by every instance for both formatting and parsing; the pattern is
     * eight digits, year then month then day.
     */
    public static final SimpleDateFormat vipExpireDateFormat = new SimpleDateFormat("yyyyMMdd");

    public void setVipExpireDate(Date date) {
        this.vipExpireDate = vipExpireDateFormat.format(date);
    }
    public void setVipExpireDate(String date) {
        this.vipExpireDate = date;
    }

    public boolean rateUsFlag = false;

    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;

        if(obj instanceof AppUser) {
            // Users are equal when their uids match ignoring case, so a cached copy equals the
            // live instance.
            return (((AppUser) obj).getUid()).equalsIgnoreCase(getUid());
        }

        return super.equals(obj);
    }

    private static AppUser mSingleDeviceUser;

    /**
     * Synchronized lazy init: the first call reads the object cached under "device_user", and any
     * read failure is printed and treated as no cache.
     */
    public static synchronized AppUser getDefaultDeviceUser(){
        if(mSingleDeviceUser == null) {
            AppUser cache = null;
            try {
                cache = (AppUser) ACache.get(XApp.getInstance()).getAsObject("device_user");
            }catch (Exception e) {
                e.printStackTrace();
            }

            if(cache != null)  {
                mSingleDeviceUser = cache;
            } else {
                // With no cache, a guest user is built whose uid prefixes the Bmob installation
                // id, then written back so later launches reuse the same uid.
                mSingleDeviceUser = new AppUser();
                mSingleDeviceUser.setDisplayName(XApp.getInstance().getResources().getString(R.string.str_user_nick_guide));
                mSingleDeviceUser.setVipExpireDate("");
                mSingleDeviceUser.setVIP(false);
                mSingleDeviceUser.setUid("BBID:" + new BmobInstallation().getInstallationId());

                ACache.get(XApp.getInstance()).put("device_user", mSingleDeviceUser);
            }
        }
        return mSingleDeviceUser;
    }

    public static final boolean isDeviceUser(AppUser user) {
        // Null-safe; it compares by uid through equals and may create the device user on first
        // call.
        return user != null && user.equals(getDefaultDeviceUser());
    }

    public int getDiamonds() {
        return diamonds;
    }

    /**
     * Returns this so setter calls can be chained.
     */
    public AppUser setDiamonds(int diamonds) {
        this.diamonds = diamonds;
        return this;
    }
}
