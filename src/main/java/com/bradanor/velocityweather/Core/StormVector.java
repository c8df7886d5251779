/*
 * Describes a tracked storm at a coordinate. builder() requires its speed and heading, and the
 * optional values are an identifier, height, top, vil, maximum reflectivity, hail measures, shear
 * rate, a bti number and a type string. All values pass through the nested Builder, and build()
 * copies them into final fields.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;

public final class StormVector {
    public final LatLng coordinate;
    public final DataValue speed;
    public final DataValue heading;
    public final String identifier;
    public final DataValue height;
    public final DataValue top;
    public final DataValue vil;
    public final DataValue maxReflectivity;
    public final DataValue hail;
    public final DataValue severeHail;
    public final DataValue hailSize;
    public final DataValue shearRate;
    /**
     * bti is a primitive double, so it reads 0.0 when unset and cannot be told apart from a real
     * zero. Every DataValue or String field that is not set stays null.
     */
    public final double bti;
    public final String type;

    /**
     * coordinate, speed and heading are stored unchecked, so null values pass through to the built
     * vector.
     */
    public static Builder builder(LatLng coordinate, DataValue speed, DataValue heading) {
        return new Builder(coordinate, speed, heading);
    }

    public static final class Builder {
        private final LatLng coordinate;
        private final DataValue speed;
        private final DataValue heading;
        private String identifier;
        private DataValue height;
        private DataValue top;
        private DataValue vil;
        private DataValue maxReflectivity;
        private DataValue hail;
        private DataValue severeHail;
        private DataValue hailSize;
        private DataValue shearRate;
        private double bti;
        private String type;

        private Builder(LatLng coordinate, DataValue speed, DataValue heading) {
            this.coordinate = coordinate;
            this.speed = speed;
            this.heading = heading;
        }

        public Builder identifier(String val) {identifier = val; return this;}
        public Builder height(DataValue val) {height = val; return this;}
        public Builder top(DataValue val) {top = val; return this;}
        public Builder vil(DataValue val) {vil = val; return this;}
        public Builder maxReflectivity(DataValue val) {maxReflectivity = val; return this;}
        public Builder hail(DataValue val) {hail = val; return this;}
        public Builder severeHail(DataValue val) {severeHail = val; return this;}
        public Builder hailSize(DataValue val) {hailSize = val; return this;}
        public Builder shearRate(DataValue val) {shearRate = val; return this;}
        public Builder bti(double val) {bti = val; return this;}
        public Builder type(String val) {type = val; return this;}

        /**
         * Each call yields a new StormVector from the builder's current state. Setters called
         * afterwards affect only later builds, not vectors already returned.
         */
        public StormVector build() {
            return new StormVector(this);
        }
    }

    private StormVector(Builder builder) {
        coordinate = builder.coordinate;
        speed = builder.speed;
        heading = builder.heading;
        identifier = builder.identifier;
        height = builder.height;
        top = builder.top;
        vil = builder.vil;
        maxReflectivity = builder.maxReflectivity;
        hail = builder.hail;
        severeHail = builder.severeHail;
        hailSize = builder.hailSize;
        shearRate = builder.shearRate;
        bti = builder.bti;
        type = builder.type;
    }
}
