/*
 * Pairs a forecast's raw text with its issue time as an immutable value assembled through a
 * chained Builder; neither field is required, so either may be null.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;

public final class AreaForecast {

    public final Date issueTime;
    public final String rawText;

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class Builder {
        private Date issueTime;
        private String rawText;

        public Builder rawText(String val) {rawText = val; return this;}
        public Builder issueTime(Date val) {issueTime = val; return this;}

        public AreaForecast build() {
            return new AreaForecast(this);
        }
    }

    private AreaForecast(Builder builder) {
        rawText = builder.rawText;
        // The Date is stored by reference, not copied.
        issueTime = builder.issueTime;
    }
}
