/*
 * Holds one area record as an immutable value built through TFR.Builder. It stores a notamId and a
 * numeric identifier, type and shape text, display styling (outline width and color, fill pattern,
 * color and type), descriptive text, and an altitude range with a reference code for each bound.
 * The area itself is a list of polygons, each given as a list of coordinates. The constructor
 * copies each value from the builder and turns the polygon lists into read-only lists.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TFR {
    public final String modified;
    public final String notamId;
    /**
     * A numeric id kept separately from the string notamId; the builder default is 0.
     */
    public final int identifier;
    public final String type;
    public final String shape;
    public final int outlineWidth;
    public final String outlineColor;
    public final String fillPattern;
    public final String fillColor;
    /**
     * Holds SOLID or PARTIAL. An unset builder gives 0, which reads as PARTIAL.
     */
    public final int fillType;
    public final String comment;
    public final String issueTime;
    public final String text;
    public final String name;
    public final DataValue altitudeMin;
    /**
     * Holds MSL or AGL. For both the minimum and the maximum reference, an unset builder gives 0,
     * which reads as AGL.
     */
    public final int altitudeMinReferencePoint;
    public final DataValue altitudeMax;
    public final int altitudeMaxReferencePoint;
    /**
     * The outer list holds one coordinate list per polygon, and both levels are read-only after
     * construction.
     */
    public final List<List<LatLng>> polygons;

    public static final int SOLID   = 1;
    public static final int PARTIAL = 0;
    /**
     * The fill type for a TFR specifies
     * SOLID = 1
     * PARTIAL = 0
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FillType {
    }

    public static final int MSL = 1;
    public static final int AGL = 0;
    /**
     * For both minimum and maximum altitude references,
     * there are two possible values:
     * MSL = 1
     * AGL = 0
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AltitudeReferencePoint {
    }

    private TFR(TFR.Builder builder) {
        this.issueTime = builder.issueTime;
        this.modified = builder.modified;
        this.notamId = builder.notamId;
        this.identifier = builder.identifier;
        this.type = builder.type;
        this.shape = builder.shape;
        this.outlineWidth = builder.outlineWidth;
        this.outlineColor = builder.outlineColor;
        this.fillPattern = builder.fillPattern;
        this.fillColor = builder.fillColor;
        this.fillType = builder.fillType;
        this.comment = builder.comment;
        this.text = builder.text;
        this.name = builder.name;
        this.altitudeMin = builder.altitudeMin;
        this.altitudeMinReferencePoint = builder.altitudeMinReferencePoint;
        this.altitudeMax = builder.altitudeMax;
        this.altitudeMaxReferencePoint = builder.altitudeMaxReferencePoint;

        // The constructor fills a new outer ArrayList, so replacing or adding polygons in the
        // builder's outer list after build() does not reach this object. Each inner list is only
        // wrapped, so edits to a caller's point list still show through.
        List<List<LatLng>> polygons = new ArrayList<>();
        // A null polygons value gives an empty outer list rather than null. Inner lists must not
        // be null, because Collections.unmodifiableList throws NullPointerException for a null
        // argument.
        if(builder.polygons != null) {
            for (List<LatLng> polygonPoints : builder.polygons) {
                polygons.add(Collections.unmodifiableList(polygonPoints));
            }
        }
        this.polygons = Collections.unmodifiableList(polygons);
    }

    public static TFR.Builder builder() {
        return new TFR.Builder();
    }

    /**
     * Every value is optional. Unset values become null or 0, and unset polygons become an empty
     * list at construction.
     */
    public static final class Builder {
        private String modified;
        private String notamId;
        private int identifier;
        private String type;
        private String shape;
        private int outlineWidth;
        private String outlineColor;
        private String fillPattern;
        private String fillColor;
        private int fillType;
        private String comment;
        private String issueTime;
        private String text;
        private String name;
        private DataValue altitudeMin;
        private int altitudeMinReferencePoint;
        private DataValue altitudeMax;
        private int altitudeMaxReferencePoint;
        private List<List<LatLng>> polygons;

        public TFR.Builder issueTime(String val) {
            issueTime = val;
            return this;
        }

        public TFR.Builder modified(String val) {
            modified = val;
            return this;
        }

        public TFR.Builder notamId(String val) {
            notamId = val;
            return this;
        }

        public TFR.Builder identifier(int val) {
            identifier = val;
            return this;
        }

        public TFR.Builder type(String val) {
            type = val;
            return this;
        }

        public TFR.Builder shape(String val) {
            shape = val;
            return this;
        }

        public TFR.Builder outlineWidth(int val) {
            outlineWidth = val;
            return this;
        }

        public TFR.Builder outlineColor(String val) {
            outlineColor = val;
            return this;
        }

        public TFR.Builder fillPattern(String val) {
            fillPattern = val;
            return this;
        }

        public TFR.Builder fillColor(String val) {
            fillColor = val;
            return this;
        }

        public TFR.Builder fillType(int val) {
            fillType = val;
            return this;
        }

        public TFR.Builder comment(String val) {
            comment = val;
            return this;
        }

        public TFR.Builder text(String val) {
            text = val;
            return this;
        }

        public TFR.Builder name(String val) {
            name = val;
            return this;
        }

        public TFR.Builder altitudeMin(DataValue val) {
            altitudeMin = val;
            return this;
        }

        public TFR.Builder altitudeMinReferencePoint(int val) {
            altitudeMinReferencePoint = val;
            return this;
        }

        public TFR.Builder altitudeMax(DataValue val) {
            altitudeMax = val;
            return this;
        }

        public TFR.Builder altitudeMaxReferencePoint(int val) {
            altitudeMaxReferencePoint = val;
            return this;
        }

        /**
         * Keeps the reference only; build() copies the outer list and wraps each inner list.
         */
        public TFR.Builder polygons(List<List<LatLng>> val) {
            polygons = val;
            return this;
        }

        public TFR build() {
            return new TFR(this);
        }
    }
}
