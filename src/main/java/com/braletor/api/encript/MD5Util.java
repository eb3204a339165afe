/*
 * Computes the MD5 digest of a string's UTF-8 bytes and renders it as lowercase hexadecimal.
 */
package com.braletor.api.encript;

import java.security.MessageDigest;

/**
 * md5 digest
 */
public final class MD5Util {

    /**
     * 获取待处理字符串的MD5编码
     * @param resource
     * @return
     */
    public static String md5(String resource) {
        String resultString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(resource.getBytes("UTF-8"));
            byte[] results = md.digest();
            // 转换字节数组为16进制字串
            StringBuffer resultSb = new StringBuffer();
            for (int i = 0; i < results.length; i++){
                // Masking with 0xFF turns the signed byte into 0..255; a one-digit result such as
                // "a" is padded to "0a", so a successful result has 32 characters.
                String stmp=Integer.toHexString(results[i]&0xFF);
                if(stmp.length()==1){
                    resultSb.append("0"+stmp);
                } else {
                    resultSb.append(stmp);
                }
            }
            resultString = resultSb.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return resultString;
    }

}
