/*
 * Groups one storm's past track (History) and forecast cone (Cone) under a name, and computes a
 * geographic bounding box over their points. Point is the shared building block: it has a required
 * type and coordinate, plus optional time, classification, wind and cone-radius data and a list of
 * end points. History and Cone are built through their own builders, and each exposes its points
 * as a never-null, read-only list. The TropicalCyclone constructor stores the three parts and then
 * derives bounds from every point in both lists.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class TropicalCyclone {

    public final String name;
    public final History history;
    public final Cone cone;
    /**
     * Null when neither history nor cone contains any points, so code that uses it has to check
     * for null first.
     */
    public final LatLngBounds bounds;

    /**
     * One track or cone point. Its type and coordinate are set when the builder is created and
     * cannot be changed afterwards.
     */
    public static final class Point {
        public final String name;
        public final LatLng coordinate;
        /**
         * One of HISTORY, BASECONE or FANCONE. The SOURCE-retention annotation documents this, but
         * nothing enforces it.
         */
        public final @Type
        int type;
        /**
         * java.util.Date is mutable and is stored as passed, so the final field fixes the
         * reference but not the time value.
         */
        public final Date time;
        public final String classificationText;
        public final String classificationValue;
        public final DataValue windGust;
        public final DataValue windMaxSustained;
        public final DataValue coneRadius;
        /**
         * Never null, because an unset builder list becomes an empty list.
         */
        public final List<LatLng> endPoints;

        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
        }

        public static final int BASECONE = 1;
        public static final int FANCONE = 2;
        public static final int HISTORY = 0;


        private Point(Point.Builder builder) {
            this.name = builder.name;
            this.coordinate = builder.coordinate;
            this.type = builder.type;
            this.time = builder.time;
            this.classificationText = builder.classificationText;
            this.classificationValue = builder.classificationValue;
            this.windGust = builder.windGust;
            this.windMaxSustained = builder.windMaxSustained;
            this.coneRadius = builder.coneRadius;
            if (builder.endPoints != null) {
                this.endPoints = Collections.unmodifiableList(builder.endPoints);
            } else {
                this.endPoints = Collections.emptyList();
            }
        }

        /**
         * A static shortcut for the public Builder constructor. Both take the type first, then the
         * coordinate.
         */
        public static Builder builder(int type, LatLng coordinate) {
            return new Point.Builder(type, coordinate);
        }

        public static final class Builder {
            private final @Type
            int type;
            private final LatLng coordinate;
            private String name;
            private Date time;
            private String classificationText;
            private String classificationValue;
            private DataValue windGust;
            private DataValue windMaxSustained;
            private DataValue coneRadius;
            private List<LatLng> endPoints;

            /**
             * Public, unlike the History and Cone builder constructors, so a Point.Builder can
             * also be created with new. Neither argument is checked here.
             */
            public Builder(@Type int type, LatLng coordinate) {
                this.type = type;
                this.coordinate = coordinate;
            }

            public Point.Builder name(String val) {
                name = val;
                return this;
            }

            public Point.Builder time(Date val) {
                time = val;
                return this;
            }

            public Point.Builder classificationText(String val) {
                classificationText = val;
                return this;
            }

            public Point.Builder classificationValue(String val) {
                classificationValue = val;
                return this;
            }

            public Point.Builder windGust(DataValue val) {
                windGust = val;
                return this;
            }

            public Point.Builder windMaxSustained(DataValue val) {
                windMaxSustained = val;
                return this;
            }

            public Point.Builder coneRadius(DataValue val) {
                coneRadius = val;
                return this;
            }

            public Point.Builder endPoints(List<LatLng> val) {
                endPoints = val;
                return this;
            }

            public Point build() {
                return new Point(this);
            }
        }
    }

    /**
     * The three fields must be assigned before computeBounds runs, because it reads history and
     * cone. Calling it earlier would see both as null and always give null bounds.
     */
    public TropicalCyclone(String name, History history, Cone cone) {
        this.name = name;
        this.history = history;
        this.cone = cone;
        this.bounds = computeBounds();
    }

    /**
     * A named list of past-track points, kept in the order given to the builder.
     */
    public static final class History {
        public final String name;
        public final List<Point> tropicalPoints;

        private History(History.Builder builder) {
            this.name = builder.name;
            if (builder.tropicalPoints != null) {
                this.tropicalPoints = Collections.unmodifiableList(builder.tropicalPoints);
            } else {
                this.tropicalPoints = Collections.emptyList();
            }
        }

        public static History.Builder builder(String name) {
            return new History.Builder(name);
        }

        public static final class Builder {
            private final String name;
            private List<Point> tropicalPoints;

            private Builder(String name) {
                this.name = name;
            }

            public History.Builder tropicalPoints(List<Point> val) {
                tropicalPoints = val;
                return this;
            }

            public History build() {
                return new History(this);
            }
        }
    }

    /**
     * A named cone holding its points, a separate outline of polygon coordinates, and movement and
     * pressure values. Only tropicalPoints feed the cyclone's bounds; computeBounds never reads
     * polygonPoints.
     */
    public static final class Cone {
        public final String name;
        public final List<Point> tropicalPoints;
        public final List<LatLng> polygonPoints;
        public final String source;
        public final String type;
        public final DataValue speed;
        public final DataValue direction;
        public final DataValue pressure;

        private Cone(Cone.Builder builder) {
            this.name = builder.name;
            if (builder.tropicalPoints != null) {
                this.tropicalPoints = Collections.unmodifiableList(builder.tropicalPoints);
            } else {
                this.tropicalPoints = Collections.emptyList();
            }
            if (builder.polygonPoints != null) {
                this.polygonPoints = Collections.unmodifiableList(builder.polygonPoints);
            } else {
                this.polygonPoints = Collections.emptyList();
            }
            this.source = builder.source;
            this.type = builder.type;
            this.speed = builder.speed;
            this.direction = builder.direction;
            this.pressure = builder.pressure;
        }

        public static Cone.Builder builder(String name) {
            return new Cone.Builder(name);
        }

        public static final class Builder {
            private final String name;
            private List<Point> tropicalPoints;
            private List<LatLng> polygonPoints;
            private String source;
            private String type;
            private DataValue speed;
            private DataValue direction;
            private DataValue pressure;

            private Builder(String name) {
                this.name = name;
            }

            public Cone.Builder tropicalPoints(List<Point> val) {
                tropicalPoints = val;
                return this;
            }

            public Cone.Builder polygonPoints(List<LatLng> val) {
                polygonPoints = val;
                return this;
            }

            public Cone.Builder source(String val) {
                source = val;
                return this;
            }

            public Cone.Builder type(String val) {
                type = val;
                return this;
            }

            public Cone.Builder speed(DataValue val) {
                speed = val;
                return this;
            }

            public Cone.Builder direction(DataValue val) {
                direction = val;
                return this;
            }

            public Cone.Builder pressure(DataValue val) {
                pressure = val;
                return this;
            }

            public Cone build() {
                return new Cone(this);
            }
        }
    }

    /**
     * Collects the cone points first and the history points second, then takes the minimum and
     * maximum latitude and longitude across them. For example, points at (10, -80), (25, -65) and
     * (18, -72) give south 10, north 25, west -80 and east -65, so the box runs from (10, -80) to
     * (25, -65).
     */
    private LatLngBounds computeBounds() {
        List<Point> allPoints = new ArrayList<>();
        if (cone != null) allPoints.addAll(cone.tropicalPoints);
        if (history != null) allPoints.addAll(history.tropicalPoints);

        // No points means no box. Returning here also avoids building LatLngBounds from the start
        // values, where south would lie above north.
        if (allPoints.isEmpty()) return null;

        // south and north start at the opposite poles, so the first point's latitude replaces
        // both.
        double south = 90;
        double west = 179.99;
        double north = -90;
        double east = -180;

        for (Point point : allPoints) {
            // Reads coordinate.latitude directly, so every point placed in a History or Cone needs
            // a non-null coordinate.
            south = Math.min(south, point.coordinate.latitude);
            // Longitudes are compared as plain numbers: points at 179 and -179 give west -179 and
            // east 179.
            west = Math.min(west, point.coordinate.longitude);
            north = Math.max(north, point.coordinate.latitude);
            east = Math.max(east, point.coordinate.longitude);
        }

        // Every minimum and maximum comes from the same points, so south is never above north,
        // which the LatLngBounds constructor requires.
        LatLng southwest = new LatLng(south, west);
        LatLng northeast = new LatLng(north, east);
        return new LatLngBounds(southwest, northeast);
    }
}
