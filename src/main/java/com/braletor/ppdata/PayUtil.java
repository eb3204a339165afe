/*
 * Decides whether a book counts as paid: the id must be non-empty, and there must be a recorded
 * purchase, a VIP account, or a source type that the app config marks as free.
 */
package com.braletor.ppdata;

import android.text.TextUtils;

import com.api.content.BookContentFetcherCollection;
import com.braletor.content.AccountSyncService;
import com.braletor.content.ShelfDataSyncService;
import com.braletor.ui.XApp;

public class PayUtil{
    public static final boolean isPayed(String bookid){
        int pType = BookContentFetcherCollection.getBookSrcTypeFromBookId(bookid);
        return !TextUtils.isEmpty(bookid) &&
                (ShelfDataSyncService.isPayedBook(bookid) ||
                        AccountSyncService.isVIP() ||
                        XApp.getInstance().getAppConfig().isFreeBook(pType));
    }
}
