package com.brimeto.base.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.braletor.app.X_BookTopicDetailActivity;
import com.braletor.ui.XPayActivity;

import java.io.Serializable;
import java.util.Map;

public class AppUri implements Serializable {

    public static final String AppUri_BookDetail         = "app_act://com.xwork.app.NovelDetailActivity";
    public static final String AppUri_TopicDetail        = "app_act://com.xwork.app.X_BookTopicDetailActivity";
    public static final String AppUri_GoToPay            = "app_act://com.xwork.app.XPayActivity";
    public static final String mode_app_act              = "app_act://";
    public static final String mode_app_web              = "app_web://";
    public static final String mode_http                 = "http://";

    /**
     * A null or empty uri does nothing. Exact constant matches are checked before the prefix
     * checks. data may be null, and then any id read from it is null.
     */
    @SuppressWarnings("CatchMayIgnoreException")
    public static void doAction(Context context, String uri, Map<String, String> data) {
        if (!TextUtils.isEmpty(uri)) {
            String userGUID = null;
            if(AppUri_BookDetail.equals(uri)){
                userGUID = data != null ? data.get("bookId") : null;
                if(!TextUtils.isEmpty(userGUID)){
                }
            }else if(AppUri_GoToPay.equals(uri)){
                // The pay screen opens without using data.
                context.startActivity(XPayActivity.InstanceForSub(context));
            }else if(AppUri_TopicDetail.equals(uri)){
                userGUID = data != null ? data.get("topicId") : null;
                // Opens only with a non-empty topicId; for example, topicId "42" opens topic 42.
                if(!TextUtils.isEmpty(userGUID)){
                    context.startActivity(X_BookTopicDetailActivity.Instance(context, userGUID));
                }
            }else if (uri.startsWith(mode_http)) {
                // A failure here, for example no app able to view the URI, is caught and ignored.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(uri);
                    intent.setData(content_url);
                    context.startActivity(intent);
                } catch (Exception e) {
                }

            }else if (uri.startsWith(mode_app_web)) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(uri);
                    intent.setData(content_url);
                    context.startActivity(intent);
                } catch (Exception e) {
                }

            }else if (uri.startsWith(mode_app_act)) {

            }
        }

    }

    public static void doAction(Context context, NotifactionPush push) {
        // A null push is ignored; params starts as an empty map, so it is passed through as is.
        if (push == null) return;
        doAction(context, push.action, push.params);
    }
}
