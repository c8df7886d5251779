/*
 * Supplies fixed ad-request parameters and a fixed location, with the content tag always
 * "default". The map is copied into an immutable one when constructed, so later changes by the
 * caller never reach requests, and a null key or value fails right there.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.location.Location;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class StaticMlnAdAdvisor implements AdAdvisor {
    private static final String DEFAULT_TAG = "default";

    private final Map<String, String> advice;
    private final Location location;

    public StaticMlnAdAdvisor(Map<String, String> advice, Location location) {
        this.advice = ImmutableMap.copyOf(advice);
        this.location = location;
    }

    @Override
    public Map<String, String> getAdRequestParams() {
        return advice;
    }

    @Override
    public String getContentTag() {
        return DEFAULT_TAG;
    }

    @Override
    public Location getLocation() {
        return this.location;
    }
}
