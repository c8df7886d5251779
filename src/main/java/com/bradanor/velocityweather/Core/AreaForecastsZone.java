/*
 * Groups a zone's name and identifier with its AreaForecast entries, built with a chained Builder
 * whose build() copies the fields into a new object with final fields.
 */
package com.bradanor.velocityweather.Core;

import java.util.Collections;
import java.util.List;

public final class AreaForecastsZone {

    public final String name;
    public final String identifier;
    public final List<AreaForecast> forecasts;

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class Builder {
        private String name;
        private String identifier;
        private List<AreaForecast> forecasts;

        public Builder identifier(String val) {identifier = val; return this;}
        public Builder name(String val) {name = val; return this;}
        public Builder forecasts(List<AreaForecast> val) {forecasts = val; return this;}

        public AreaForecastsZone build() {
            return new AreaForecastsZone(this);
        }
    }

    private AreaForecastsZone(Builder builder) {
        identifier = builder.identifier;
        name = builder.name;
        // A null list becomes an empty one, so forecasts is never null; otherwise it is a
        // read-only view of the caller's list, which still reflects later changes to that list.
        forecasts =
                builder.forecasts != null
                        ? Collections.unmodifiableList(builder.forecasts)
                        : Collections.<AreaForecast>emptyList();
    }
}
