/*
 * Serializable payment record whose equality and hash use only t_id. Records with the same t_id,
 * or both with a null t_id, count as duplicates in sets and maps, whatever their other fields. The
 * constructor stamps the app version as name(code).
 */
package com.api.bb;

import com.braletor.ui.XApp;

import java.io.Serializable;

public class PayRecord implements Serializable {
    public String t_id;
    public String type;
    public String bid;
    public String version;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PayRecord)) return false;
        PayRecord that = (PayRecord) o;
        return t_id != null ? t_id.equals(that.t_id) : that.t_id == null;

    }

    @Override
    public int hashCode() {
        return t_id != null ? t_id.hashCode() : 0;
    }

    public PayRecord() {
        version = XApp.getInstance().getLocalVersionName() + "(" + XApp.getInstance().getLocalVersionCode() + ")";
    }
}
