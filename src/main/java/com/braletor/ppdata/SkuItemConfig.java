/*
 * Bmob-stored record whose sku_content JSON text is parsed on demand into a SKUConfigV2; the
 * result is null when parsing fails.
 */
package com.braletor.ppdata;

import cn.bmob.v3.BmobObject;

import com.google.gson.Gson;

public class SkuItemConfig  extends BmobObject {
    int version = 1;

    public String sku_content;

    public SKUConfigV2 getConSKConfig(){
        SKUConfigV2 skConfig ;
        try{
            Gson gson = new Gson();
            skConfig = gson.fromJson(sku_content,SKUConfigV2.class);
        }catch (Exception e){
            e.printStackTrace();
            skConfig = null ;
        }
        return skConfig;
    }
}
