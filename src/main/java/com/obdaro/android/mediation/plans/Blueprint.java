package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;

/**
 * Tells which adapters, in which order, fill an ad type for a content tag.
 */
public interface Blueprint {

    Plan getResolvedPlan(MediatedAdType adType, String httpAdTag);
}
