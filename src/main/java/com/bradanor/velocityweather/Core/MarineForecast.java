/*
 * Models a marine forecast: header and identification strings for the issuing product and zone,
 * its full text, and a list of per-period ZoneForecast entries. The outer class and the nested
 * ZoneForecast are both assembled through no-argument builders whose chained setters are all
 * optional. Each build() copies the builder's current values into final fields. issueTime is kept
 * as a String rather than a Date, so no time parsing happens here.
 */
package com.bradanor.velocityweather.Core;

import java.util.List;

public final class MarineForecast {
    public final String category;
    public final String fileHeader;
    public final String blockHeader;
    public final String issueTime;
    public final String zoneId;
    public final String nwsOffice;
    public final String text;
    public final List<ZoneForecast> forecasts;

    /**
     * One forecast period, made of a period label and its text. Either one is null if its setter
     * was never called.
     */
    public static final class ZoneForecast {
        public final String text;
        public final String period;

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String text;
            private String period;

            private Builder() {
            }

            public Builder text(String val) {text = val; return this;}
            public Builder period(String val) {period = val; return this;}

            public ZoneForecast build() {
                return new ZoneForecast(this);
            }
        }

        private ZoneForecast(Builder builder) {
            text = builder.text;
            period = builder.period;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * No field is required, so build() succeeds on an empty builder and yields a forecast whose
     * fields are all null.
     */
    public static final class Builder {
        private String category;
        private String fileHeader;
        private String blockHeader;
        private String issueTime;
        private String zoneId;
        private String nwsOffice;
        private String text;
        /**
         * The list goes into the built forecast as the same reference, so entries added to it
         * later also show there. It stays null when forecasts() is never called.
         */
        private List<ZoneForecast> forecasts;

        private Builder() {
        }

        public Builder category(String val) {category = val; return this;}
        public Builder fileHeader(String val) {fileHeader = val; return this;}
        public Builder blockHeader(String val) {blockHeader = val; return this;}
        public Builder issueTime(String val) {issueTime = val; return this;}
        public Builder zoneId(String val) {zoneId = val; return this;}
        public Builder nwsOffice(String val) {nwsOffice = val; return this;}
        public Builder text(String val) {text = val; return this;}
        public Builder forecasts(List<ZoneForecast> val) {forecasts = val; return this;}

        public MarineForecast build() {
            return new MarineForecast(this);
        }
    }

    private MarineForecast(Builder builder) {
        category = builder.category;
        fileHeader = builder.fileHeader;
        blockHeader = builder.blockHeader;
        issueTime = builder.issueTime;
        zoneId = builder.zoneId;
        nwsOffice = builder.nwsOffice;
        text = builder.text;
        forecasts = builder.forecasts;
    }
}
