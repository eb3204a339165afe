/*
 * Plain data holder for a ranking entry; the constructor sets id, title, order and params, leaving
 * tabName null until assigned directly.
 */
package com.braletor.store.content;

import java.util.Map;

public class RankInfo {
    public int id;
    public String title;
    public String tabName;
    public String order;
    public Map<String, Object> params;




    public RankInfo(int id, String title,String order,Map<String, Object> params){
        this.id = id;
        this.title = title;
        this.order = order;
        this.params = params;
    }
}
