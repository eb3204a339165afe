/*
 * Numeric ids for content sources, the values fetchers keep as their type, with display names for
 * some of them through getNameByType.
 */
package com.api.content;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class BookSource {
	public static final int BOOK_SRC_JJ = 9;
	public static final int BOOK_SRC_fanfanxiaoshuo = 5;
	public static final int BOOK_SRC_bixiange = 4; // "男人阁"
	public static final int BOOK_SRC_xbxwx8 = 6; // "尚书房"
	public static final int BOOK_SRC_ewenxue = 7; // "鸣武堂"
	
	public static final int BOOK_SRC_yqk = 8;
	
	public static final int BOOK_SRC_du1du = 3;
	public static final int BOOK_SRC_biquge5200 = 2;
	public static final int BOOK_SRC_biqudu = 1;
	public static final int BOOK_SRC_BLNovel = 16;
	public static final int BOOK_SRC_YuShuWu = 17;
	public static final int BOOK_SRC_blwenku = 18;
	public static final int BOOK_SRC_qiuShu = 19;
	public static final int BOOK_SRC_80Txt = 20;
	public static final int BOOK_SRC_du1dula = 21;
	
	/**
	 * Holds names for five of the ids; every other id falls back in getNameByType.
	 */
	public static final Map<Integer, String> channelConfig = new HashMap<Integer, String>();
	
	static{
		channelConfig.put(BOOK_SRC_ewenxue, "鸣武堂-综合馆");
		channelConfig.put(BOOK_SRC_JJ, "凤轩阁-言情馆");
		channelConfig.put(BOOK_SRC_fanfanxiaoshuo, "墨香书房-综合馆");
		channelConfig.put(BOOK_SRC_bixiange, "男人阁-综合馆");
		channelConfig.put(BOOK_SRC_xbxwx8, "尚书房-综合馆");
	}
	
    public static String getNameByType(int type){
        String name = channelConfig.get(type);
        // An unmapped id, or an empty name, gets the label registered for BOOK_SRC_fanfanxiaoshuo.
        if(TextUtils.isEmpty(name)){
        	name = "墨香书房-综合馆";
        }
        return name;
    }
}
