/*
 * Serializable feed message with title, description, image, click action, date range and type; the
 * static fields name play-type codes and a read-notice type.
 */
package com.braletor.bean;

import java.io.Serializable;

public class FeedMessgeX implements Serializable {

    public static final int play_type_once = 1;

    public static final int play_type_repeat = 0;

    public static int type_read_notice = 0;

    public long id;

    public String img;

    public String click_action;

    public String desc;

    public String title;

    public String startDate;

    public String endDate;

    public int type;
}
