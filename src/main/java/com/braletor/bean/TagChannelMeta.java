/*
 * Builds fixed in-code tables of tags and ranking types, and serves one shared copy of them.
 * metaData creates that copy from parseTagChannelMeta on its first call and returns the same
 * instance after that. parseBLWenkuTagMeta builds a separate table with tags only, and it does so
 * on every call. In both builders a tag's tagId equals its position in tagList. getCategory finds
 * a title through Tag.equals, which compares only tagId, and falls back to the first tag's title
 * when no tag matches.
 */
package com.braletor.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TagChannelMeta implements Serializable {
	
	/**
	 * Pairs a numeric ranking id with its display title; the id is not the entry's position in
	 * rankTypeList.
	 */
	public static class RankType implements Serializable {
		public String title;
		public int id;
	}
	
	/**
	 * Equality rests on tagId alone, so two tags with different titles but the same tagId compare
	 * equal; List.indexOf in getCategory depends on this.
	 */
	public static class Tag implements Serializable {
		public boolean isCategory = false;
		public String title;
		public int srcType;
		public int tagId;
		public String tag;
		
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof Tag))
				return false;
			final Tag that = (Tag) o;
			if (this.tagId != that.tagId) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Cached shared instance; it stays null until the first metaData call, and metaData never
	 * replaces it afterwards.
	 */
	private static TagChannelMeta meta;
	
	public List<Tag> tagList = new ArrayList<Tag>();
	public List<RankType> rankTypeList = new ArrayList<RankType>();
	
	public TagChannelMeta(){
		super();
	}
	
	// Reused lookup key for indexOf in getCategory
	Tag tag = new Tag();
	/**
	 * Because the method is static synchronized, concurrent first callers build the table only
	 * once and all receive the same instance.
	 */
	public synchronized static TagChannelMeta metaData(){
		if (meta == null) {
			meta = parseTagChannelMeta();
		}
		return meta;
	}
	
	/**
	 * Overwrites the lookup key's tagId and returns the title of the first tag with an equal
	 * tagId. With the shared table, getCategory(6) returns "穿越", and an unknown id such as 99
	 * falls back to the first entry's title, "BL小说". If tagList is empty, the fallback get(0)
	 * throws IndexOutOfBoundsException.
	 */
	public String getCategory(int tagId)  {
		tag.tagId = tagId;
		int index = tagList.indexOf(tag);
		if (index >= 0) {
			return tagList.get(index).title;
		}
		return tagList.get(0).title;
	}
	
	/**
	 * Each call builds a new instance that is not cached, and its rankTypeList stays empty.
	 */
	public static final TagChannelMeta parseBLWenkuTagMeta(){
		TagChannelMeta meta = new TagChannelMeta();
		
		String all = "异世大陆,东方玄幻,恩怨情仇,洪荒,火影,海贼王,爱情战争,英美剧,古典名著,综漫,西方魔幻,天之骄子,现代架空,女王受,耽美,未来架空,西幻,春风一度,霹雳,穿越,年下,豪门世家,血族,游戏,竞技,黑帮情仇,清穿,美攻强受,职场,都市情缘,恋爱合约,随身空间,异国奇缘,时代奇缘,遥远星空,打脸,励志人生,制服情缘,情有独钟,修真,破镜重圆,青梅竹马,黑篮,主受,花季雨季,主攻,网王,网配,强攻强受,原著向,古穿今,强攻弱受,重生,年上攻,魔法时刻,盗墓,灵异神怪,商战,恐怖,虐恋情深,圣斗士,瓶邪,甜文,穿书,韩娱,港台剧,系统,天作之合,谈情说爱,业界精英,异能,轻松文,魔法,灵魂互换,契约情人,生子,美人受,兄弟,家教,温馨,相爱相杀,日韩剧,民国旧影,骑士与剑,红楼梦,高干,阴差阳错,灵异鬼怪,灵魂转换,银魂,乡村爱情,惊悚悬疑,江湖恩怨,呆萌受,网红,报仇雪恨,SD,女扮男装,欢喜冤家,平步青云,前世今生,腹黑受,无限流,军文,七年之痒,机甲,奇幻魔幻,原创,边缘恋歌,HE,死神,不伦之恋,忠犬攻,女配,末世,武侠,年上,性别转换,婚恋,情唯独钟,天作之和,爽文,升级流,都市生活,少年漫,少女漫,弱攻强受,轻松,别扭攻,传奇,穿越时空,一见钟情,网游,幻想空间,直播,布衣生活,宫廷侯爵,历史剧,互攻,父子,别扭受,星际,因缘邂逅,超级英雄,虐心,女强,都市,东方不败,游戏网游,娱乐圈,美强,西方罗曼,科幻,三教九流,种田文,西方名著,宫斗,宫廷江湖,俊杰,大叔受,复仇虐渣,花之记忆,仙侠修真,近水楼台,猎人,东方奇幻,强取豪夺,宅斗,腹黑攻,乔装改扮,兽人,快穿,总受,全职,七五,悬疑推理,铁汉柔情,宠文,强强,养成,美食,怅然若失,年下攻,军旅,HP";
		// Ids are assigned 0, 1, 2 and so on in string order, so each tagId matches that tag's
		// index in tagList.
		String[] array = all.split(",");
		int tagId = 0;
		for (String str : array) {
			Tag tag = new Tag();
			tag.srcType = 18;
			tag.title = str;
			tag.tag = str;
			tag.tagId = tagId++;
			
			meta.tagList.add(tag);
		}
		return meta;
	}
	
	/**
	 * The hand-written entries take ids 0 to 20 with srcType 16, and only the first is marked
	 * isCategory. Title and tag can differ, and tag values can repeat: ids 11 and 18 both use
	 * "美攻", so only tagId is unique.
	 */
	private static final TagChannelMeta parseTagChannelMeta(){
		TagChannelMeta meta = new TagChannelMeta();
		
		Tag tag = new Tag();
		tag.srcType = 16;
		tag.title = "BL小说";
		tag.tagId = 0;
		tag.tag = "BL";
		tag.isCategory = true;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "热门原创";
		tag.tagId = 1;
		tag.tag = "原创";
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "男同文学";
		tag.tagId = 2;
		tag.tag = "男同";
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "GL小说";
		tag.tagId = 3;
		tag.tag = "GL";
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "游戏同人";
		tag.tagId = 4;
		tag.tag = "同人";
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "Les小说";
		tag.tagId = 5;
		tag.tag = "Les";
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "穿越";
		tag.tag = "穿越";
		tag.tagId = 6;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "古代";
		tag.tag = "古代";
		tag.tagId = 7;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "虐文";
		tag.tag = "虐文";
		tag.tagId = 8;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "清水";
		tag.tag = "清水";
		tag.tagId = 9;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "都市";
		tag.tag = "都市";
		tag.tagId = 10;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "美攻";
		tag.tag = "美攻";
		tag.tagId = 11;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "异界";
		tag.tag = "异界";
		tag.tagId = 12;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "校园";
		tag.tag = "校园";
		tag.tagId = 13;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "小攻小受";
		tag.tag = "小攻小受";
		tag.tagId = 14;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "攻受";
		tag.tag = "攻受";
		tag.tagId = 15;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "NP文";
		tag.tag = "NP文";
		tag.tagId = 16;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "强攻弱受";
		tag.tag = "强攻";
		tag.tagId = 17;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "美攻丑受";
		tag.tag = "美攻";
		tag.tagId = 18;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "高H文";
		tag.tag = "高H辣文";
		tag.tagId = 19;
		meta.tagList.add(tag);
		
		tag = new Tag();
		tag.srcType = 16;
		tag.title = "父子血缘";
		tag.tag = "父子血缘";
		tag.tagId = 20;
		meta.tagList.add(tag);
		
		String array = "海贼王,年下,因缘邂逅,强强,天之骄子,奇幻魔幻,主攻,爽文,仙侠修真,升级流,直播,网红,天作之合,娱乐圈,都市情缘,近水楼台,情有独钟,女强,打脸,系统,快穿,穿书,江湖恩怨,武侠,穿越时空,种田文,红楼梦,甜文,灵异神怪,异世大陆,东方玄幻";
		
		// Numbering continues after the 21 hand-written tags so that ids stay equal to list
		// positions: the first title here gets 21 and the next gets 22.
		int tagId = 21;
		String[] tagString = array.split(",");
		for(String str : tagString){
			Tag tag1 = new Tag();
			tag1.srcType = 18;
			tag1.title = str;
			tag1.tag = str;
			tag1.tagId = tagId;
			
			tagId++;
			meta.tagList.add(tag1);
		}
		
		// Rank ids are added as 10, 11, 12 and then 4 to 9, so an id cannot be used as an index
		// into rankTypeList.
		RankType rk = new RankType();
		rk.id = 10;
		rk.title = "总点击榜";
        meta.rankTypeList.add(rk);
        
        rk = new RankType();
        rk.id = 11;
        rk.title = "总推荐榜";
        meta.rankTypeList.add(rk);
        
        rk = new RankType();
        rk.id = 12;
        rk.title = "总人气榜";
        meta.rankTypeList.add(rk);
        
        rk = new RankType();
        rk.id = 4;
        rk.title = "日人气榜";
        meta.rankTypeList.add(rk);
        
        rk = new RankType();
        rk.id = 5;
        rk.title = "日推荐榜";
        meta.rankTypeList.add(rk);
        
        rk = new RankType();
        rk.id = 6;
        rk.title = "周人气榜";
        meta.rankTypeList.add(rk);
        
        rk = new RankType();
        rk.id = 7;
        rk.title = "周推荐榜";
        meta.rankTypeList.add(rk);
        
        rk = new RankType();
        rk.id = 8;
        rk.title = "月人气榜";
        meta.rankTypeList.add(rk);
        
        rk = new RankType();
        rk.id = 9;
        rk.title = "月推荐榜";
        meta.rankTypeList.add(rk);
        
		return meta;
	}
	
}
