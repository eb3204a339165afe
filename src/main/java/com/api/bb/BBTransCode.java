/*
 * Bmob cloud object holding a transCode string. newTransCode fills it with the current app user's
 * uid and the creation time in epoch milliseconds.
 */
package com.api.bb;

import cn.bmob.v3.BmobObject;

import com.braletor.content.AccountSyncService;

public class BBTransCode extends BmobObject {

    public String BID;
    public long date;
    public String transCode;

    public static BBTransCode newTransCode(String transCode) {
        BBTransCode code = new BBTransCode();
        code.BID = AccountSyncService.getAppUser().getUid();
        code.date = System.currentTimeMillis();
        code.transCode = transCode;
        return code;
    }

}
