package com.evtedor.arosiring.Entities;

/**
 * The ad ids sent by the ad_info web service.
 */
public class Ad {

    private String app_id;
    private String banner_id;
    private String inter_id;
    private String rate_id;

    public String getApp_id() {
        return app_id;
    }

    public String getBanner_id() {
        return banner_id;
    }

    public String getInter_id() {
        return inter_id;
    }

    public String getRate_id() {
        return rate_id;
    }
}
