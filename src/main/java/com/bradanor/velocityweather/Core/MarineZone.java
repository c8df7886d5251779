/*
 * Groups an office name and id, a coordinate and a list of zone strings. These are set through a
 * no-argument builder whose chainable setters are all optional, and build() copies them into final
 * fields.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public final class MarineZone {
    public final String nwsOfficeName;
    public final String nwsOfficeId;
    public final LatLng coordinate;
    public final List<String> zones;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String nwsOfficeName;
        private String nwsOfficeId;
        private LatLng coordinate;
        /**
         * The built object keeps this exact list reference, unchecked. It is null if zones() is
         * never called, so readers must check before iterating.
         */
        private List<String> zones;

        private Builder() {
        }

        public Builder nwsOfficeName(String val) {nwsOfficeName = val; return this;}
        public Builder nwsOfficeId(String val) {nwsOfficeId = val; return this;}
        public Builder coordinate(LatLng val) {coordinate = val; return this;}
        public Builder zones(List<String> val) {zones = val; return this;}

        public MarineZone build() {
            return new MarineZone(this);
        }
    }

    private MarineZone(Builder builder) {
        nwsOfficeName = builder.nwsOfficeName;
        nwsOfficeId = builder.nwsOfficeId;
        coordinate = builder.coordinate;
        zones = builder.zones;
    }
}
