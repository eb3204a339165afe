/*
 * Builds and checks purchase payloads. payLoad turns the package name, time, SKU, pay UUID and
 * extra data into JSON with Gson, encrypts it with PCVal's public key and Base64-encodes it.
 * vertify reverses these steps with PCVal's private key and compares the fields. Gson writes the
 * field names as JSON keys, so renaming sku, uid, packName or extralData changes the keys that
 * vertify reads.
 */
package com.braletor.ppdata;

import android.text.TextUtils;

import com.api.network.RSAUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.braletor.as.util.encrypt.Base64Utils;
import com.braletor.content.AccountSyncService;
import com.braletor.ui.XApp;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayLoadUtil implements Serializable{

    private String uid ;
    private String packName;
    private long tick ;
    private String sku ;
    /**
     * Initialised here so payLoad can merge the caller's entries without a null check; it is
     * written out as a nested JSON object.
     */
    private Map<String,String > extralData = new HashMap<String, String>();

    public String getUid(){
        return uid ;
    }
    public String getPackName(){
        return packName ;
    }
    public long getTick(){
        return this.tick;
    }

    public void setTick(long tick){
        this.tick = tick ;
    }

    public String getSku(){
        return sku ;
    }

    public void setSku(String sku){
        this.sku = sku ;
    }

    public void setPackName(String packName){
        this.packName = packName;
    }
    public void setUid(String uid){
        this.uid = uid ;
    }

    /**
     * Runs the same check without copying the payload's extra data back to the caller.
     */
    public static boolean vertify(String payload , String sku , String uid){
        return PayLoadUtil.vertify(payload,sku,uid,null);
    }

    /**
     * @param args 有些东西需要从payload里面再次读到，可以用这个参数进行回传
     */
    public static boolean vertify(String payload , String sku , String uid,Map<String,String> args){
        if(TextUtils.isEmpty(payload)){
            return false;
        }
        // This is the marker that payLoad returns when encryption fails, and it is accepted
        // without decryption.
        if(payload.equals("{0}")){
            return true ;
        }
        try{
            String d = new String(RSAUtils.decryptByPrivateKey(Base64Utils.decode(payload), PCVal.pk),"utf-8");
            JSONObject object = new JSONObject(d);
            String ssku = object.optString("sku","");
            String ssuid = object.optString("uid","");
            String packName = object.optString("packName","");
            if(null != args ) {
                // optString turns the nested extra-data object back into JSON text, which Gson
                // then parses into a map; those entries are added to the caller's map.
                String s = object.optString("extralData", "");
                Type type = new TypeToken<Map<String,String>>(){}.getType();
                args.putAll((Map<String,String>) new Gson().fromJson(s, type));
            }
            // The payload must carry the expected SKU and user and must have been built by this
            // same package; a missing field compares as an empty string. Any failure in decoding,
            // decryption or parsing lands in the catch and gives false.
            return ssku.equals(sku) &&
                    uid.equals(ssuid) &&
                    packName.equals(XApp.getInstance().getPackageName());
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    public static String payLoad(String sku , Map<String,String> args){
        PayLoadUtil util = new PayLoadUtil();
        util.setPackName(XApp.getInstance().getPackageName());
        util.setTick(System.currentTimeMillis());
        util.setSku(sku);
        util.setUid(AccountSyncService.getPayUUID());
        if(null != args){
            util.extralData.putAll(args);
        }
        Gson gson = new Gson();
        String s = gson.toJson(util);
        try{
            byte[] sourceData = s.getBytes("utf-8");
            byte[] cryptData = RSAUtils.encryptByPublicKey(sourceData, PCVal.ppk);
            return Base64Utils.encode(cryptData);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Fallback marker, which vertify treats as valid.
        return "{0}";
    }

}
