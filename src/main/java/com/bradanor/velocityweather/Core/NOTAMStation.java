/*
 * Ties a station's identifier, name and map coordinate to the list of NOTAM records it carries,
 * assembled through a chained Builder into an object with final fields.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

public final class NOTAMStation {

    public final List<NOTAM> notams;

    public final String identifier;

    public final String name;

    public final LatLng coordinate;

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class Builder {
        private List<NOTAM> notams;
        private String identifier;
        private String name;
        private LatLng coordinate;

        public Builder notams(List<NOTAM> val) {notams = val; return this;}
        public Builder identifier(String val) {identifier = val; return this;}
        public Builder name(String val) {name = val; return this;}
        public Builder coordinate(LatLng val) {coordinate = val; return this;}

        public NOTAMStation build() {
            return new NOTAMStation(this);
        }
    }

    private NOTAMStation(Builder builder) {
        identifier = builder.identifier;
        name = builder.name;
        coordinate = builder.coordinate;
        // A null list is replaced by an empty one so callers can always iterate notams; a non-null
        // list is wrapped read-only but not copied, so later edits to the builder's list still
        // show through.
        notams =
                builder.notams != null
                        ? Collections.unmodifiableList(builder.notams)
                        : Collections.<NOTAM>emptyList();
    }
}
