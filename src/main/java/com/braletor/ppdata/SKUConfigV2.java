/*
 * Purchase catalog read by Gson: a list of SKU ids to display and the full list of SKU items. It
 * also holds the action codes that SKUItemV2 stores in its action field.
 */
package com.braletor.ppdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SKUConfigV2  implements Serializable{
    public final int version = 1 ;
    private final List<String> mDisPlaySkuList;
    private final List<SKUItemV2> mAllSKUItemList;
    public SKUConfigV2(){
        mDisPlaySkuList = new ArrayList<String>();
        mAllSKUItemList = new ArrayList<SKUItemV2>();
    }
    public List<String> getDisplaySKUList(){
        return mDisPlaySkuList;
    }
    /**
     * Looks items up with a probe item, relying on SKUItemV2.equals comparing ids only; returns
     * the first item with that id, or null if there is none.
     */
    public SKUItemV2 getSKUItemBySKU(String sku){
        SKUItemV2 item = new SKUItemV2();
        item.setId(sku);
        if(mAllSKUItemList.contains(item)){
            return mAllSKUItemList.get(mAllSKUItemList.indexOf(item));
        }
        return null ;
    }
    public List<SKUItemV2> getAllSKUList(){
        return mAllSKUItemList;
    }
    public static String action_code_remove_ad = "action_code_remove_ad";
    public static String action_code_vip = "action_code_vip";
    public static String action_code_vip_super = "action_code_vip_super";
    public static String action_code_charge = "action_code_charge";
}
