/*
 * Describes a station at a coordinate, with optional name, id, priority and elevation. These are
 * set through a chained builder whose build() copies them into final fields.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;

public final class Station {
    public final LatLng coordinate;
    public final String name;
    public final String stationId;
    /**
     * An int that is 0 when priority() is never called. No range is enforced here.
     */
    public final int priority;
    public final DataValue elevation;

    public static Builder builder(LatLng coordinate) {
        return new Builder(coordinate);
    }

    public static final class Builder {
        private final LatLng coordinate;
        private String name;
        private String stationId;
        private int priority;
        private DataValue elevation;

        private Builder(LatLng coordinate) {
            this.coordinate = coordinate;
        }

        public Builder name(String val) {name = val; return this;}
        public Builder stationId(String val) {stationId = val; return this;}
        public Builder priority(int val) {priority = val; return this;}
        public Builder elevation(DataValue val) {elevation = val; return this;}

        /**
         * Unset name, stationId and elevation come through as null. Each call builds a new Station
         * from the current values.
         */
        public Station build() {
            return new Station(this);
        }
    }

    private Station(Builder builder) {
        coordinate = builder.coordinate;
        name = builder.name;
        stationId = builder.stationId;
        priority = builder.priority;
        elevation = builder.elevation;
    }
}
