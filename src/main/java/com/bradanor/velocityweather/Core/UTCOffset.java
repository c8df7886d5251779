/*
 * Holds one time-zone description as an immutable value built through UTCOffset.Builder. It stores
 * the offset and abbreviation as strings, a zoneinfo name, a java.util.TimeZone and a
 * daylight-saving flag. Each value is set independently, so nothing here keeps the strings
 * consistent with the TimeZone object.
 */
package com.bradanor.velocityweather.Core;

import java.util.TimeZone;

public final class UTCOffset {
    public final String utcOffset;
    public final String timeZoneAbbreviation;
    public final String zoneinfoName;
    /**
     * java.util.TimeZone is mutable and is stored by reference, as passed to the builder.
     */
    public final TimeZone timeZone;
    /**
     * False when the builder's isDst() is never called.
     */
    public final boolean isDst;

    private UTCOffset(Builder builder) {
        this.utcOffset = builder.utcOffset;
        this.timeZoneAbbreviation = builder.timeZoneAbbreviation;
        this.zoneinfoName = builder.zoneinfoName;
        this.timeZone = builder.timeZone;
        this.isDst = builder.isDst;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String utcOffset;
        private String timeZoneAbbreviation;
        private String zoneinfoName;
        private TimeZone timeZone;
        private boolean isDst;

        public Builder timeZoneAbbreviation(String val) {
            timeZoneAbbreviation = val;
            return this;
        }

        public Builder utcOffset(String val) {
            utcOffset = val;
            return this;
        }

        public Builder zoneinfoName(String val) {
            zoneinfoName = val;
            return this;
        }

        public Builder timeZone(TimeZone val) {
            timeZone = val;
            return this;
        }

        public Builder isDst(boolean val) {
            isDst = val;
            return this;
        }

        public UTCOffset build() {
            return new UTCOffset(this);
        }
    }
}
