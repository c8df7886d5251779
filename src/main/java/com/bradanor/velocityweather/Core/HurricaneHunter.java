/*
 * Immutable mission record for an aircraft, built through builders. The aircraft id is required by
 * the outer builder, the mission details are optional strings, and track points and vortex reports
 * are built separately and passed in as lists. Each point needs its type, aircraft id and
 * coordinate up front, and each vortex report needs its coordinate, while the remaining readings
 * are optional chained setters. Build copies the values into final fields and leaves unset ones
 * null.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public final class HurricaneHunter {
    public final String aircraftId;
    public final String basin;
    public final String missionName;
    public final String missionNumber;
    public final String source;
    /**
     * Lists are stored as the caller's references, so later changes to them show through this
     * record.
     */
    public final List<Point> hunterPoints;
    public final List<VortexReport> vortexReports;

    /**
     * One observation along the track; type is an int code and the turbulence details are free
     * strings.
     */
    public static final class Point {
        public final int type;
        /**
         * Kept on each point and not checked against the outer aircraftId, so a list may mix
         * points from several aircraft.
         */
        public final String aircraftId;
        public final LatLng coordinate;
        /**
         * A mutable Date held by reference.
         */
        public final Date time;
        public final DataValue altitude;
        public final DataValue windSpeed;
        public final DataValue windDirection;
        /**
         * Wind report as text, alongside the numeric wind speed and direction; they are set
         * independently.
         */
        public final String windReport;
        public final DataValue temperature;
        public final String turbulenceFrequency;
        public final String turbulenceLocation;
        public final String turbulenceType;

        /**
         * Type, aircraft id and coordinate are fixed here; none is checked for null.
         */
        public static Builder builder(int type, String aircraftId, LatLng coordinate) {
            return new Builder(type, aircraftId, coordinate);
        }

        public static final class Builder {
            private final int type;
            private final String aircraftId;
            private final LatLng coordinate;
            private Date time;
            private DataValue altitude;
            private DataValue windSpeed;
            private DataValue windDirection;
            private String windReport;
            private DataValue temperature;
            private String turbulenceFrequency;
            private String turbulenceLocation;
            private String turbulenceType;

            private Builder(int type, String aircraftId, LatLng coordinate) {
                this.type = type;
                this.aircraftId = aircraftId;
                this.coordinate = coordinate;
            }

            public Builder time(Date val) {time = val; return this;}
            public Builder altitude(DataValue val) {altitude = val; return this;}
            public Builder windSpeed(DataValue val) {windSpeed = val; return this;}
            public Builder windDirection(DataValue val) {windDirection = val; return this;}
            public Builder windReport(String val) {windReport = val; return this;}
            public Builder temperature(DataValue val) {temperature = val; return this;}
            public Builder turbulenceFrequency(String val) {turbulenceFrequency = val; return this;}
            public Builder turbulenceLocation(String val) {turbulenceLocation = val; return this;}
            public Builder turbulenceType(String val) {turbulenceType = val; return this;}

            /**
             * Each call builds a new point from the builder's current values.
             */
            public Point build() {
                return new Point(this);
            }
        }

        private Point(Builder builder) {
            type = builder.type;
            aircraftId = builder.aircraftId;
            coordinate = builder.coordinate;
            time = builder.time;
            altitude = builder.altitude;
            windSpeed = builder.windSpeed;
            windDirection = builder.windDirection;
            windReport = builder.windReport;
            temperature = builder.temperature;
            turbulenceFrequency = builder.turbulenceFrequency;
            turbulenceLocation = builder.turbulenceLocation;
            turbulenceType = builder.turbulenceType;
        }
    }

    /**
     * A vortex fix at a coordinate, with optional time, maximum temperature and dew point.
     */
    public static final class VortexReport {
        public final LatLng coordinate;
        public final Date time;
        public final DataValue temperatureMax;
        public final DataValue dewPoint;

        /**
         * The coordinate is the only required value.
         */
        public static Builder builder(LatLng coordinate) {
            return new Builder(coordinate);
        }

        public static final class Builder {
            private final LatLng coordinate;
            private Date time;
            private DataValue temperatureMax;
            private DataValue dewPoint;

            private Builder(LatLng coordinate) {
                this.coordinate = coordinate;
            }

            public Builder time(Date val) {time = val; return this;}
            public Builder temperatureMax(DataValue val) {temperatureMax = val; return this;}
            public Builder dewPoint(DataValue val) {dewPoint = val; return this;}

            /**
             * New report on each call; unset readings stay null.
             */
            public VortexReport build() {
                return new VortexReport(this);
            }
        }

        private VortexReport(Builder builder) {
            coordinate = builder.coordinate;
            time = builder.time;
            temperatureMax = builder.temperatureMax;
            dewPoint = builder.dewPoint;
        }
    }

    /**
     * Only the aircraft id is required; the other fields start null.
     */
    public static Builder builder(String aircraftId) {
        return new Builder(aircraftId);
    }

    public static final class Builder {
        private final String aircraftId;
        private String basin;
        private String missionName;
        private String missionNumber;
        private String source;
        private List<Point> hunterPoints;
        private List<VortexReport> vortexReports;

        private Builder(String aircraftId) {
            this.aircraftId = aircraftId;
        }

        public Builder basin(String val) {basin = val; return this;}
        public Builder missionName(String val) {missionName = val; return this;}
        public Builder missionNumber(String val) {missionNumber = val; return this;}
        public Builder source(String val) {source = val; return this;}
        /**
         * Takes already built points; the list may be empty or null, and the record keeps it as
         * given.
         */
        public Builder hunterPoints(List<Point> val) {hunterPoints = val; return this;}
        public Builder vortexReports(List<VortexReport> val) {vortexReports = val; return this;}

        /**
         * Each call creates a new record that shares the builder's list references.
         */
        public HurricaneHunter build() {
            return new HurricaneHunter(this);
        }
    }

    /**
     * Copies all seven values with no validation.
     */
    private HurricaneHunter(Builder builder) {
        aircraftId = builder.aircraftId;
        basin = builder.basin;
        missionName = builder.missionName;
        missionNumber = builder.missionNumber;
        source = builder.source;
        hunterPoints = builder.hunterPoints;
        vortexReports = builder.vortexReports;
    }
}
