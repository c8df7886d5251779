/*
 * Describes a polygon alert. builder() requires a colour, and the code, text, type, end of
 * validity and outline points are optional values assembled by a chained builder.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public final class PolyAlert {
    /**
     * The int colour passed to builder(), stored unchanged and unchecked.
     */
    public final int color;
    public final String code;
    public final String text;
    public final String type;
    public final Date validEnd;
    public final List<LatLng> points;

    public static Builder builder(int color) {
        return new Builder(color);
    }

    public static final class Builder {
        private final int color;
        private String code;
        private String text;
        private String type;
        private Date validEnd;
        private List<LatLng> points;

        private Builder(int color) {
            this.color = color;
        }

        public Builder code(String val) {code = val; return this;}
        public Builder text(String val) {text = val; return this;}
        public Builder type(String val) {type = val; return this;}
        public Builder validEnd(Date val) {validEnd = val; return this;}
        /**
         * The points list is kept by reference rather than copied, and stays null when never set.
         * Its order is the order the points appear in.
         */
        public Builder points(List<LatLng> val) {points = val; return this;}

        public PolyAlert build() {
            return new PolyAlert(this);
        }
    }

    private PolyAlert(Builder builder) {
        color = builder.color;
        code = builder.code;
        text = builder.text;
        type = builder.type;
        validEnd = builder.validEnd;
        points = builder.points;
    }
}
