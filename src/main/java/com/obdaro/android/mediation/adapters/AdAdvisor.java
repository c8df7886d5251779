package com.obdaro.android.mediation.adapters;

import android.location.Location;

import java.util.Map;

/**
 * Supplies what an ad request for one placement is targeted with.
 */
public interface AdAdvisor {

    Map<String, String> getAdRequestParams();

    String getContentTag();

    Location getLocation();
}
