/*
 * Holds one advisory area as an immutable value built through a fluent Builder. Callers pick the
 * kind with builder(type), set any subset of fields through chained setters and call build(),
 * which copies every builder field into the final fields of a new AirSigMet. Kind, geometry,
 * hazard and severity are plain int codes drawn from the constant groups below, and nothing checks
 * that a passed int belongs to its group. Fields never set stay null, or zero for the int codes;
 * the coordinate list is the only field that is normalized, to an empty list when absent.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

public final class AirSigMet {
    /**
     * The four marker annotations have SOURCE retention and no members, so they only label int
     * parameters in source and are dropped by the compiler; they do not limit which ints are
     * accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface GeometryType {};
    
    public static final int POINT = 0;
    public static final int LINESTRING = 1;
    public static final int POLYGON = 2;
    /**
     * NO_DATA is not the default: a builder whose geometryType is never set yields 0, which is
     * POINT.
     */
    public static final int NO_DATA = -1;
    
    @Retention(RetentionPolicy.SOURCE)
    public @interface HazardType {};

    public static final int MTN_OBSCN = 0;
    public static final int IFR = 1;
    public static final int TURB = 2;
    public static final int ICE = 3;
    public static final int CONVECTIVE = 4;
    public static final int ASH = 5;
    public static final int DS = 6;
    public static final int MTW = 7;
    public static final int RDOACT_CLD = 8;
    public static final int SS = 9;
    public static final int TC = 10;
    public static final int TS = 11;
    public static final int TSGR = 12;
    /**
     * UNKNOWN is not the default either; an unset hazardType yields 0, MTN_OBSCN, and an unset
     * hazardSeverity yields 0, NONE.
     */
    public static final int UNKNOWN = 13;
    
    @Retention(RetentionPolicy.SOURCE)
    public @interface HazardSeverity {};
    
    public static final int NONE = 0;
    public static final int LT_MOD = 1;
    public static final int MOD = 2;
    public static final int MOD_SEV = 3;
    public static final int SEV = 4;
    
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {};
    
    public static final int AIRMET = 0;
    public static final int SIGMET = 1;
    public static final int OUTLOOK = 2;
    
    public final String regionId;
    public final String regionName;
    public final String icaoId;
    /**
     * Validity bounds are kept as the strings they were given, with no parsing and no check that
     * begin comes before end.
     */
    public final String validBegin;
    public final String validEnd;
    public final String rawText;

    public final DataValue altitudeMin;
    public final DataValue altitudeMax;

    public final int hazardType;
    public final String hazardQualifier;
    public final int hazardSeverity;

    public final DataValue movementDirection;
    public final DataValue movementSpeed;

    public final int geometryType;

    /**
     * Never null after construction, but a read-only view over the list passed to the builder
     * rather than a copy.
     */
    public final List<LatLng> geometryCoordinates;

    public final int type;
    
    /**
     * The kind is fixed when the Builder is made, by this method or the public constructor, and no
     * setter changes it afterwards.
     */
    public static Builder builder(@Type int type) {
        return new Builder(type);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class Builder {
        private final int type;
        private String regionId;
        private String regionName;
        private String icaoId;
        private String validBegin;
        private String validEnd;
        private String rawText;

        private DataValue altitudeMin;
        private DataValue altitudeMax;

        private int hazardType;
        private String hazardQualifier;
        private int hazardSeverity;

        private DataValue movementDirection;
        private DataValue movementSpeed;

        private int geometryType;

        private List<LatLng> geometryCoordinates;

        public Builder(int type) {
            this.type = type;
        }

        public Builder regionId(String val) {regionId = val; return this;}
        public Builder regionName(String val) {regionName = val; return this;}
        public Builder icaoId(String val) {icaoId = val; return this;}
        public Builder validBegin(String val) {validBegin = val; return this;}
        public Builder validEnd(String val) {validEnd = val; return this;}
        public Builder rawText(String val) {rawText = val; return this;}

        public Builder altitudeMin(DataValue val) {altitudeMin = val; return this;}
        public Builder altitudeMax(DataValue val) {altitudeMax = val; return this;}

        public Builder hazardType(@HazardType int val) {hazardType = val; return this;}
        public Builder hazardQualifier(String val) {hazardQualifier = val; return this;}
        public Builder hazardSeverity(@HazardSeverity int val) {hazardSeverity = val; return this;}

        public Builder movementDirection(DataValue val) {movementDirection = val; return this;}
        public Builder movementSpeed(DataValue val) {movementSpeed = val; return this;}

        public Builder geometryType(@GeometryType int val) {geometryType = val; return this;}

        /**
         * Keeps the caller's list reference, so later changes to that list remain visible through
         * every AirSigMet built from this builder.
         */
        public Builder coordinates(List<LatLng> val) {geometryCoordinates = val; return this;}

        /**
         * May be called more than once; each call snapshots the current scalar fields, so one
         * builder can produce several instances that differ only in fields changed between calls.
         */
        public AirSigMet build() {
            return new AirSigMet(this);
        }
    }

    private AirSigMet(Builder builder) {
        type = builder.type;
        regionId = builder.regionId;
        regionName = builder.regionName;
        icaoId = builder.icaoId;
        validBegin = builder.validBegin;
        validEnd = builder.validEnd;
        rawText = builder.rawText;

        altitudeMin = builder.altitudeMin;
        altitudeMax = builder.altitudeMax;

        hazardType = builder.hazardType;
        hazardQualifier = builder.hazardQualifier;
        hazardSeverity = builder.hazardSeverity;

        movementDirection = builder.movementDirection;
        movementSpeed = builder.movementSpeed;

        geometryType = builder.geometryType;

        // Wrapping with unmodifiableList blocks writes through this object, and the empty-list
        // fallback lets readers iterate without a null check.
        geometryCoordinates =
                builder.geometryCoordinates != null
                        ? Collections.unmodifiableList(builder.geometryCoordinates)
                        : Collections.<LatLng>emptyList();
    }
}
