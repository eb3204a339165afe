/*
 * Describes one purchasable SKU with an id, an action code, numeric arguments, display text and an
 * order. Items compare equal by id alone, and SKUConfigV2 relies on this for lookups.
 */
package com.braletor.ppdata;

import java.io.Serializable;

public class SKUItemV2  implements Serializable{
    public final String type = "inapp";
    public String id = "";
    public int arg1,arg2,arg3,arg4,arg5,arg6 ;
    public String desc ;
    public int order ;

    /**
     * Defaults to the VIP action when the source data gives none.
     */
    public String action = SKUConfigV2.action_code_vip;

    public void setId(String id){
        this.id = id ;
    }
    public static SKUItemV2 newRemoveAD(){
        SKUItemV2 item = new SKUItemV2();
        item.action = SKUConfigV2.action_code_remove_ad;
        item.id = "item_vip_month_1";
        // In both factories arg1 holds 31, the same day count that the HTML-formatted description
        // shows.
        item.arg1 = 31;
        item.arg2 = 0;
        item.desc = "开通黄金会员专享权利<font color=\"#ff0000\">31</font>天";
        return item;
    }
    public static SKUItemV2 newOneMonthVIP(){
        SKUItemV2 item = new SKUItemV2();
        item.action = SKUConfigV2.action_code_vip;
        item.id = "ttr_item_vip_month_1";
        item.arg1 = 31;
        item.arg2 = 0;
        item.desc = "开通黄金会员专享权利<font color=\"#ff0000\">31</font>天";
        return item;
    }
    @Override
    public boolean equals(Object o) {
        if(this == o) return true ;
        if(o instanceof SKUItemV2){
            // Two items with the same id are equal whatever their action or arguments.
            return ((SKUItemV2) o).getSKU().equals(id);
        }
        return super.equals(o);
    }

    public String getSKU(){
        return id;
    }
}
