package com.api.bb;

import com.google.gson.Gson;

import cn.bmob.v3.BmobObject;

/**
 * The app's own state for this install, kept in the cloud table UserAppState and locally as the
 * JSON that toString() gives (AppSettings stores it under ft_app_user_state).
 */
public class UserAppState extends BmobObject {
    /**
     * A reply to the user's feedback is waiting to be seen.
     */
    public boolean hasNewReply;
    /**
     * The user has been through the rate-us prompt.
     */
    public boolean rateState;

    /**
     * Sets the flag of that column name.
     */
    public void setValue(String key, boolean value) {
        if ("hasNewReply".equals(key)) {
            hasNewReply = value;
        } else if ("rateState".equals(key)) {
            rateState = value;
        } else {
            throw new IllegalArgumentException("no column " + key);
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
