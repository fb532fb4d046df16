package com.evtedor.arosiring.Entities;

import java.util.ArrayList;

/**
 * The body of the ad_info web service: {"ads": [...]}.
 */
public class ServerResponse {

    private ArrayList<Ad> ads;

    public ArrayList<Ad> getAds() {
        return ads;
    }
}
