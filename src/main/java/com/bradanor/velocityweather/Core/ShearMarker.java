/*
 * ShearMarker carries tilt, position, bti and the shear and width values set through a Builder,
 * while the nested Instance keeps a time stamp both as the given text and parsed to a Date. Both
 * builders have private constructors, so the static builder() methods are the only way to get one.
 * Parsing uses one fixed pattern through a per-thread formatter, because SimpleDateFormat keeps
 * mutable state and is not safe to share across threads.
 */
package com.bradanor.velocityweather.Core;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Represents shear markers indicators drawn on top of the radar map.
 */
public final class ShearMarker {

    /**
     * Represents an instance of a radar shear at a given time
     */
    public static final class Instance {

        public final Date timestampDate;

        public final String timestamp;

        public static Builder builder() {
            return new Builder();
        }

        @SuppressWarnings("UnusedDeclaration")
        public static final class Builder {
            private String timestamp;

            private Builder() {}

            public Builder timestamp(String val) {timestamp = val; return this;}

            public Instance build() {
                return new Instance(this);
            }
        }

        private Instance(Builder builder) {
            timestamp = builder.timestamp;

            Date date = null;

            // Parses with this thread's formatter; text that does not follow the pattern, such as
            // seconds followed by a fraction like .5 before the Z, raises ParseException, which is
            // printed and leaves timestampDate null while timestamp keeps the raw text.
            try {
                date = isoFormat.get().parse(timestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            timestampDate = date;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class Builder {
        private int tilt;
        private LatLng coordinate;
        private double bti;
        private DataValue shear;
        private DataValue width;
        private String source;

        private Builder() {}

        public Builder tilt(int val) {tilt = val; return this;}
        public Builder coordinate(LatLng val) {coordinate = val; return this;}
        public Builder bti(double val) {bti = val; return this;}
        public Builder shear(DataValue val) {shear = val; return this;}
        public Builder width(DataValue val) {width = val; return this;}
        public Builder source(String val) {source = val; return this;}

        public ShearMarker build() {
            return new ShearMarker(this);
        }
    }

    /**
     * Radar scan angle for which shear was calculated
     */
    public final int tilt;

    /**
     * Coordinate of shear
     */
    public final LatLng coordinate;

    /**
     * Base time intensity value
     */
    public final double bti;

    /**
     * Shear End
     */
    public final DataValue shear;

    /**
     * Shear Width
     */
    public final DataValue width;

    /**
     * The source identifier of the shear (usually the Radar Id)
     */
    public final String source;

    /**
     * Each thread gets its own formatter on its first get(), created by createFormat through
     * initialValue, and reuses it afterwards.
     */
    private static final ThreadLocal<SimpleDateFormat> isoFormat =
            new ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    return createFormat();
                }

                protected SimpleDateFormat createFormat() {
                    // The Z in the pattern is a quoted literal, not a zone field, so the seconds
                    // must be followed by the letter Z; setting GMT makes the parsed time read as
                    // UTC rather than in the device's zone.
                    final SimpleDateFormat format =
                            new SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                    Locale.US
                            );
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    return format;
                }
            };

    private ShearMarker(Builder builder) {
        tilt = builder.tilt;
        coordinate = builder.coordinate;
        bti = builder.bti;
        shear = builder.shear;
        width = builder.width;
        source = builder.source;
    }
}
