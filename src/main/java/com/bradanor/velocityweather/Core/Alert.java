/*
 * Immutable alert holding four optional strings, set through a no-argument builder whose build
 * copies them into final fields; any left unset is null.
 */
package com.bradanor.velocityweather.Core;

public final class Alert {
    public final String text;
    /**
     * End of validity kept as the raw string, not parsed into a date.
     */
    public final String validEnd;
    public final String type;
    public final String code;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String text;
        private String validEnd;
        private String type;
        private String code;

        private Builder() {
        }

        public Builder text(String val) {text = val; return this;}
        public Builder validEnd(String val) {validEnd = val; return this;}
        public Builder type(String val) {type = val; return this;}
        public Builder code(String val) {code = val; return this;}

        /**
         * Each call yields a new alert from the current values.
         */
        public Alert build() {
            return new Alert(this);
        }
    }

    private Alert(Builder builder) {
        text = builder.text;
        validEnd = builder.validEnd;
        type = builder.type;
        code = builder.code;
    }
}
