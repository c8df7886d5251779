/*
 * A point-query answer that holds a numeric value and an optional prefix string placed before it.
 */
package com.bradanor.velocityweather.Core.PointQuery;

import com.bradanor.velocityweather.Core.DataValue;

/** A number with units, optionally prefixed (e.g. a bound such as "<"). */
public class NumericPointQuery extends PointQuery {

    public final DataValue value;
    public final String prefix;

    /**
     * This form leaves prefix null, so display code must handle a missing prefix.
     */
    public NumericPointQuery(final String productCode, final DataValue value) {
        this(productCode, value, null);
    }

    public NumericPointQuery(final String productCode, final DataValue value, final String prefix) {
        super(productCode);
        this.value = value;
        this.prefix = prefix;
    }
}
