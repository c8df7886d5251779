package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The order in which the ad networks are asked to fill an ad type.
 */
public final class PlanTemplate {

    private final MediatedAdType adType;
    private final ImmutableList<String> networkIds;

    public PlanTemplate(final MediatedAdType adType, final List<String> networkIds) {
        this.adType = adType;
        this.networkIds = ImmutableList.copyOf(networkIds);
    }

    public MediatedAdType getAdType() {
        return adType;
    }

    public List<String> getNetworkIds() {
        return networkIds;
    }
}
