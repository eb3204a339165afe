package com.braletor.as.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Pinyin initials of Chinese text, through pinyin4j: used to sort book names.
 */
public class HanZi2PinYinUtil {

    /**
     * Each Chinese character becomes the first letter of its (first) pinyin reading, in lower case;
     * any other character is kept. E.g. "斗罗大陆2" gives "dldl2". Null gives "".
     */
    public static String getPinYinHeadChar(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
                sb.append(pinyins[0].charAt(0));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
