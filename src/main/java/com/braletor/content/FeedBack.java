/*
 * Defines a Bmob row for a user feedback question with its reply and a read flag. Construction
 * stamps the app version as "name(code)", a random id and the Bmob installation id, and
 * getNewFeedBack also records the current time. setQuestContent ties the id to the text, so
 * sending the same text again yields the same id and counts as the same feedback.
 */
package com.braletor.content;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobObject;

import com.braletor.ui.XApp;

import java.util.UUID;

public class FeedBack extends BmobObject {

    public static FeedBack getNewFeedBack() {
        FeedBack feedBack = new FeedBack();
        feedBack.questionDate = System.currentTimeMillis();
        return feedBack;
    }

    // 问题内容相同时 ID 相同，看成覆盖，用于解决重复发同一个问题的情况
    public String id = "";

    // 设备ID
    public String BID = "";

    public String questContent; // 问题内容

    public long questionDate; //  问题日期

    public String reply; //回复的内容

    public String version; // app version

    public boolean replyReadFlag = false;

    public FeedBack() {
        super();
        version = XApp.getInstance().getLocalVersionName() +
                "(" + XApp.getInstance().getLocalVersionCode() + ")";
        replyReadFlag = false;
        // This random id stands until setQuestContent replaces it.
        id = UUID.randomUUID().toString();
        BID = new BmobInstallation().getInstallationId();
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof FeedBack) {
                // Equality looks only at id, so two feedbacks with the same question text count as
                // equal.
                return id != null && id.equals(((FeedBack) o).id);
            }
        }
        return false;
    }

    public void setQuestContent(String content) {
        questContent = content;
        // content must not be null. The id is the decimal String.hashCode of the text, so
        // identical text always gives the same id.
        id = String.valueOf(content.hashCode());
    }
}
