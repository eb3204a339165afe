/*
 * Static lookups keyed by integer site types and source types. One method builds the list of
 * WMSite entries to query for a site type. Another gives the fallback source type. A third turns a
 * source-specific category id into its display label. A category id only means something together
 * with its source type, because the same id names different labels under different sources.
 */
package com.api.bb;

import java.util.ArrayList;
import java.util.List;

public class CategoryTool {
    /**
     * Returns a new list on every call, in the order of the add calls. Type 4 yields three sites,
     * while types 5 and 6 each yield one site of the same kind. A type with no case, such as 3 or
     * 0, yields an empty list, never null.
     */
    public static List<WMSite> getSiteInfoByWebSiteType(int webSiteType) {
        //由网站对应的本地类型，来获取可查分类的相关网站
        List<WMSite> sites = new ArrayList<>();
        switch (webSiteType) {
            case 1:
                sites.add(WMSite.newCoolWebSite());
                break;
            case 2:
                sites.add(WMSite.newBLWebSite());
                sites.add(WMSite.newCoolWebSite());
                break;
            case 4:
                sites.add(WMSite.newCoolWebSite());
                sites.add(WMSite.newGirlWebSite());
                sites.add(WMSite.newBLWebSite());
                break;
            case 5:
                sites.add(WMSite.newBLWebSite());
                break;
            case 6:
                sites.add(WMSite.newBLWebSite());
                break;
        }
        return sites;
    }

    /**
     * Every input returns 9, because the switch has only a default branch. Source 9 is also the
     * first table that getCategoryNameByCategoryId checks.
     */
    public static int getDefaultSrcTypeByWebType(int webSiteType) {
        switch (webSiteType) {
            default:
                return 9;
        }
    }

    public static String getCategoryNameByCategoryId(int srcType, int categoryId) {
        // This starting label is returned when the source type has no table, such as 8 or 0. It is
        // also returned when the id falls outside that source's table. The method therefore never
        // returns null.
        String cate = "都市言情";
        // Source 9 covers ids 0 to 12. For example, id 3 skips the first three cases and returns
        // the fourth label.
        if (srcType == 9) {
            switch (categoryId) {
                case 0:
                    cate = "穿越言情";
                    break;
                case 1:
                    cate = "转世重生";
                    break;
                case 2:
                    cate = "历史架空";
                    break;
                case 3:
                    cate = "总裁豪门";
                    break;
                case 4:
                    cate = "言情小说";
                    break;
                case 5:
                    cate = "武侠仙侠";
                    break;
                case 6:
                    cate = "游戏同人";
                    break;
                case 7:
                    cate = "网游小说";
                    break;
                case 8:
                    cate = "耽美小说";
                    break;
                case 9:
                    cate = "玄幻小说";
                    break;
                case 10:
                    cate = "历史军事";
                    break;
                case 11:
                    cate = "惊悚悬疑";
                    break;
                case 12:
                    cate = "都市娱乐";
                    break;
            }
        } else if (srcType == 4) {
            switch (categoryId) {
                case 0:
                    cate = "都市言情";
                    break;
                case 1:
                    cate = "耽美同人";
                    break;
                case 2:
                    cate = "武侠修真";
                    break;
                case 3:
                    cate = "玄幻奇幻";
                    break;
                case 4:
                    cate = "穿越架空";
                    break;
                case 5:
                    cate = "鬼话悬疑";
                    break;
                case 6:
                    cate = "军事历史";
                    break;
                case 7:
                    cate = "文学名著";
                    break;
                case 8:
                    cate = "人物传记";
                    break;
                case 9:
                    cate = "官场商战";
                    break;
                case 10:
                    cate = "风情故事";
                    break;

            }

        } else if (srcType == 5) {
            switch (categoryId) {
                case 0:
                    cate = "都市言情";
                    break;
                case 1:
                    cate = "武侠修真";
                    break;
                case 2:
                    cate = "穿越架空";
                    break;
                case 3:
                    cate = "科幻竞技";
                    break;
                case 4:
                    cate = "军事历史";
                    break;
                case 5:
                    cate = "鬼话悬疑";
                    break;
                case 6:
                    cate = "文学名著";
                    break;
                case 7:
                    cate = "人物传记";
                    break;
                case 8:
                    cate = "耽美同人";
                    break;
                case 9:
                    cate = "官场商战";
                    break;
                case 10:
                    cate = "风情故事";
                    break;
            }
        } else if (srcType == 3) {
            switch (categoryId) {
                case 0:
                    cate = "玄幻修真";
                    break;
                case 1:
                    cate = "奇幻异世";
                    break;
                case 2:
                    cate = "修真小说";
                    break;
                case 3:
                    cate = "都市生活";
                    break;
                case 4:
                    cate = "言情小说";
                    break;
                case 5:
                    cate = "历史小说";
                    break;
                case 6:
                    cate = "同人小说";
                    break;
                case 7:
                    cate = "武侠小说";
                    break;
                case 8:
                    cate = "科幻小说";
                    break;
                case 9:
                    cate = "游戏小说";
                    break;
                case 10:
                    cate = "军事小说";
                    break;
                case 11:
                    cate = "竞技小说";
                    break;
                case 12:
                    cate = "灵异恐怖";
                    break;
                case 13:
                    cate = "商战小说";
                    break;
                case 14:
                    cate = "青春校园";
                    break;
                case 15:
                    cate = "官场小说";
                    break;
                case 16:
                    cate = "职场小说";
                    break;
                case 17:
                    cate = "其他小说";
                    break;
            }
        } else if (srcType == 7) {
            switch (categoryId) {
                case 0:
                    cate = "玄幻小说";
                    break;
                case 1:
                    cate = "奇幻小说";
                    break;
                case 2:
                    cate = "仙侠小说";
                    break;
                case 3:
                    cate = "武侠小说";
                    break;
                case 4:
                    cate = "历史架空";
                    break;
                case 5:
                    cate = "经典言情";
                    break;
                case 6:
                    cate = "都市生活";
                    break;
                case 7:
                    cate = "军事历史";
                    break;
                case 8:
                    cate = "竞技小说";
                    break;
                case 9:
                    cate = "游戏同人";
                    break;
                case 10:
                    cate = "灵异恐怖";
                    break;
                case 11:
                    cate = "科幻小说";
                    break;
                case 12:
                    cate = "女性文学";
                    break;
                case 13:
                    cate = "其他小说";
                    break;
            }
        } else if (srcType == 6) {
            switch (categoryId) {
                case 0:
                    cate = "玄幻小说";
                    break;
                case 1:
                    cate = "奇幻小说";
                    break;
                case 2:
                    cate = "修真小说";
                    break;
                case 3:
                    cate = "都市小说";
                    break;
                case 4:
                    cate = "言情小说";
                    break;
                case 5:
                    cate = "历史小说";
                    break;
                case 6:
                    cate = "同人小说";
                    break;
                case 7:
                    cate = "武侠小说";
                    break;
                case 8:
                    cate = "科幻小说";
                    break;
                case 9:
                    cate = "游戏小说";
                    break;
                case 10:
                    cate = "军事小说";
                    break;
                case 11:
                    cate = "竞技小说";
                    break;
                case 12:
                    cate = "灵异小说";
                    break;
                case 13:
                    cate = "其他小说";
                    break;
            }
        }
        return cate;
    }

}
