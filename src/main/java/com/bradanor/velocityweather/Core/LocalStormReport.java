/*
 * Holds one local storm report, assembled by its Builder. builder() requires the coordinate and
 * type, and every other field is optional and set through a chained setter. build() copies
 * whatever the builder holds at that moment into final fields.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;
import com.google.android.gms.maps.model.LatLng;

public final class LocalStormReport {
    public final LatLng coordinate;
    public final String type;
    public final String source;
    public final String magnitude;
    public final String nwsOffice;
    public final String text;
    public final String county;
    public final String city;
    public final String state;
    public final Date issueTime;

    /**
     * Neither argument is checked, so a null coordinate or type passes straight through to the
     * built report.
     */
    public static Builder builder(LatLng coordinate, String type) {
        return new Builder(coordinate, type);
    }

    public static final class Builder {
        private final LatLng coordinate;
        private final String type;
        private String source;
        private String magnitude;
        private String nwsOffice;
        private String text;
        private String county;
        private String city;
        private String state;
        /**
         * A field whose setter is never called stays null in the built report, so readers must
         * allow for a missing source, magnitude, office, location text or issue time.
         */
        private Date issueTime;

        private Builder(LatLng coordinate, String type) {
            this.coordinate = coordinate;
            this.type = type;
        }

        public Builder source(String val) {source = val; return this;}
        public Builder magnitude(String val) {magnitude = val; return this;}
        public Builder nwsOffice(String val) {nwsOffice = val; return this;}
        public Builder text(String val) {text = val; return this;}
        public Builder county(String val) {county = val; return this;}
        public Builder city(String val) {city = val; return this;}
        public Builder state(String val) {state = val; return this;}
        public Builder issueTime(Date val) {issueTime = val; return this;}

        /**
         * Each call makes a new report from the current builder state. Setter calls made
         * afterwards affect only later builds, never reports already built.
         */
        public LocalStormReport build() {
            return new LocalStormReport(this);
        }
    }

    private LocalStormReport(Builder builder) {
        coordinate = builder.coordinate;
        type = builder.type;
        source = builder.source;
        magnitude = builder.magnitude;
        nwsOffice = builder.nwsOffice;
        text = builder.text;
        county = builder.county;
        city = builder.city;
        state = builder.state;
        issueTime = builder.issueTime;
    }
}
