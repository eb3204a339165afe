/*
 * Bmob cloud object that mirrors PayRecord's four string fields. The no-argument constructor
 * stamps the app version as name(code). The copying constructor ends with the source record's own
 * version, because that copy runs last. payRecord() copies all four fields back into a new
 * PayRecord.
 */
package com.api.bb;

import cn.bmob.v3.BmobObject;

import com.braletor.ui.XApp;

import java.io.Serializable;

public class BBPayRecord extends BmobObject implements Serializable {
    public String t_id;
    public String type;
    public String bid;
    public String version;

    public BBPayRecord() {
        super();
        version = XApp.getInstance().getLocalVersionName() + "(" + XApp.getInstance().getLocalVersionCode() + ")";
    }

    public BBPayRecord(PayRecord payRecord) {
        super();
        version = XApp.getInstance().getLocalVersionName() + "(" + XApp.getInstance().getLocalVersionCode() + ")";
        t_id = payRecord.t_id;
        type = payRecord.type;
        bid = payRecord.bid;
        version = payRecord.version;
    }

    public PayRecord payRecord() {
        PayRecord r = new PayRecord();
        r.t_id = t_id;
        r.type = type;
        r.bid = bid;
        r.version = version;
        return r;
    }
}
