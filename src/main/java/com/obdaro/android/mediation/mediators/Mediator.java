package com.obdaro.android.mediation.mediators;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.plans.Configuration;
import com.obdaro.android.mediation.plans.Plan;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import timber.log.Timber;

/**
 * This class collects data from a {@link Blueprint} and constructs the adapters defined in a {@link Plan}.
 */
public class Mediator {

    private Blueprint mBlueprint = null;

    /**
     * Constructs a new mediator using the given Blueprint.
     *
     * @param blueprint The blueprint to query for mediation details.
     */
    public Mediator(Blueprint blueprint) {
        Preconditions.checkNotNull(blueprint, "Cannot create a mediator with null blueprint.");
        mBlueprint = blueprint;
    }

    /**
     * Returns a list of banner adapters according to the mediator's plan for the given ad type
     * identifier and http ad tag.
     *
     * @param adTypeId Type of ad to be produced.
     * @param httpAdTag Tag used in selecting an appropriate plan to construct adapters from.
     * @return An ordered, immutable list of BannerClientAdapters to interface with network ad SDKs.
     */
    public ImmutableList<BannerClientAdapter> getBannerAdapters(MediatedAdType adTypeId, String httpAdTag) {
        Preconditions.checkNotNull(adTypeId);
        Preconditions.checkNotNull(httpAdTag);

        Plan executablePlan = mBlueprint.getResolvedPlan(adTypeId, httpAdTag);

        ImmutableList.Builder<BannerClientAdapter> builder = ImmutableList.builder();

        List<Configuration> configs = executablePlan.getConfigurations();

        for (Configuration cfg : configs) {
            try {
                BannerClientAdapter adapter = (BannerClientAdapter) Class.forName(cfg.getAdapterClassName())
                                                                         .newInstance();
                if (adapter != null) {
                    adapter.configure();
                    builder.add(adapter);
                }
            } catch (Exception e) {
                Timber.d("Could not load adapter class: " + cfg.getAdapterClassName() + " exception: " + e);
            }
        }
        return builder.build();
    }
}
