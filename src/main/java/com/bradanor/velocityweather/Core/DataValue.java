package com.bradanor.velocityweather.Core;

/** A measured value with its units as the API sends them (value NaN and units null when absent). */
public final class DataValue {

    public final double value;
    public final String units;

    private DataValue(final double value, final String units) {
        this.value = value;
        this.units = units;
    }

    public static DataValue build(final double value, final String units) {
        return new DataValue(value, units);
    }

    public String getDescription() {
        String number = value == Math.rint(value) && !Double.isInfinite(value) ? String.valueOf((long) value) : String.valueOf(value);
        return units == null ? number : number + " " + units;
    }
}
