package com.obdaro.android.mediation.plans;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The ordered adapter configurations resolved from a {@link Blueprint} for one request.
 */
public final class Plan {

    private final ImmutableList<Configuration> configurations;

    public Plan(final List<Configuration> configurations) {
        this.configurations = ImmutableList.copyOf(configurations);
    }

    public List<Configuration> getConfigurations() {
        return configurations;
    }
}
