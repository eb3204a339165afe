/*
 * Home-page recommendation lists of BBNovel, loaded from bundled asset JSON by newDefault. Each
 * list starts empty, so a list missing from the JSON stays empty rather than null.
 */
package com.api.bb;

import com.google.gson.Gson;
import com.brimeto.base.utils.FileHelper;
import com.braletor.ui.XApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeData implements Serializable {
    public List<BBNovel> boyRecommends = new ArrayList<BBNovel>();
    public List<BBNovel> girlRecommends = new ArrayList<BBNovel>();
    public List<BBNovel> blRecommends = new ArrayList<BBNovel>();
    public List<BBNovel> jingdian = new ArrayList<BBNovel>();
    public List<BBNovel> jqnnList = new ArrayList<BBNovel>();
    public List<BBNovel> dhdzkList = new ArrayList<BBNovel>();

    /**
     * Tries the first asset and falls back to the second when reading or parsing throws, or when
     * parsing yields null, as it does for empty text. Returns null if both attempts fail, so
     * callers must check the result.
     */
    public static HomeData newDefault() {
        HomeData homeData = null;
        try {
            String jsonString = FileHelper.readAssetsJsonFile(XApp.getInstance(), "tt_home_data.json");
            homeData = new Gson().fromJson(jsonString, HomeData.class);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (homeData == null) {
            try {
                String jsonString = FileHelper.readAssetsJsonFile(XApp.getInstance(), "home_data_x.json");
                homeData = new Gson().fromJson(jsonString, HomeData.class);
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return homeData;
    }
}
