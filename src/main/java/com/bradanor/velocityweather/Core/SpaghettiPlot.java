/*
 * Represents a spaghetti plot as a list of models. Each model has a name, a colour and a list of
 * points, and each point pairs a coordinate with a time. Model is assembled by a builder that
 * takes the name and colour up front, while Point and the plot itself are created directly by
 * constructor.
 */
package com.bradanor.velocityweather.Core;

import java.util.Date;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public final class SpaghettiPlot {
    public final List<Model> models;

    public static final class Model {
        public final String name;
        public final int color;
        public final List<Point> points;

        public static final class Point {
            public final LatLng coordinate;
            public final Date time;

            public Point(LatLng coordinate, Date time) {
                this.coordinate = coordinate;
                this.time = time;
            }
        }

        public static Builder builder(String name, int color) {
            return new Builder(name, color);
        }

        public static final class Builder {
            private final String name;
            private final int color;
            /**
             * Null until points() is called. The list reference is kept as given, not copied.
             */
            private List<Point> points;

            private Builder(String name, int color) {
                this.name = name;
                this.color = color;
            }

            public Builder points(List<Point> val) {points = val; return this;}

            public Model build() {
                return new Model(this);
            }
        }

        private Model(Builder builder) {
            name = builder.name;
            color = builder.color;
            points = builder.points;
        }
    }

    /**
     * The models list is stored as passed, so its order and any later changes carry into the plot.
     */
    public SpaghettiPlot(List<Model> models) {
        this.models = models;
    }
}
