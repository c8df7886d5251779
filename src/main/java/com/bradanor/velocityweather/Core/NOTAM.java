/*
 * Stores one notice's identifier, raw text and time fields as immutable strings, filled through a
 * chained Builder whose build() passes itself to the private constructor.
 */
package com.bradanor.velocityweather.Core;

public final class NOTAM {

    public final String rawText;

    /**
     * Issue and validity times are left as unparsed strings, so comparing or sorting them needs
     * parsing by the caller.
     */
    public final String issuetime;

    public final String validBegin;

    public final String validEnd;

    public final String identifier;

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class Builder {
        private String rawText;
        private String issuetime;
        private String validBegin;
        private String validEnd;
        private String identifier;

        public Builder rawText(String val) {rawText = val; return this;}
        public Builder issuetime(String val) {issuetime = val; return this;}
        public Builder validBegin(String val) {validBegin = val; return this;}
        public Builder validEnd(String val) {validEnd = val; return this;}
        public Builder identifier(String val) {identifier = val; return this;}

        public NOTAM build() {
            return new NOTAM(this);
        }
    }

    /**
     * Plain copy of the five builder fields; unset ones stay null.
     */
    private NOTAM(Builder builder) {
        rawText = builder.rawText;
        issuetime = builder.issuetime;
        validBegin = builder.validBegin;
        validEnd = builder.validEnd;
        identifier = builder.identifier;
    }
}
