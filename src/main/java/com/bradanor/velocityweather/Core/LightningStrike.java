/*
 * Describes one lightning strike. The coordinate is fixed when builder() is called, intensity and
 * date are set through chained builder calls, and build() copies the builder's current values into
 * final fields.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;
import com.google.android.gms.maps.model.LatLng;

public final class LightningStrike {
    public final LatLng coordinate;
    public final int intensity;
    public final Date date;

    public static Builder builder(LatLng coordinate) {
        return new Builder(coordinate);
    }

    public static final class Builder {
        private final LatLng coordinate;
        private int intensity;
        private Date date;

        private Builder(LatLng coordinate) {
            this.coordinate = coordinate;
        }

        public Builder intensity(int val) {intensity = val; return this;}
        public Builder date(Date val) {date = val; return this;}

        /**
         * Unset fields stay at their defaults: intensity 0 and date null. The same builder can be
         * changed and built again without altering strikes already built.
         */
        public LightningStrike build() {
            return new LightningStrike(this);
        }
    }

    private LightningStrike(Builder builder) {
        coordinate = builder.coordinate;
        intensity = builder.intensity;
        date = builder.date;
    }
}
