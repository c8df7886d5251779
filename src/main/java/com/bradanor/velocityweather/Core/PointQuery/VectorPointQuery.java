/*
 * A point-query answer that carries a direction, given as cardinal text and integer degrees, a
 * magnitude, or both.
 */
package com.bradanor.velocityweather.Core.PointQuery;

import com.bradanor.velocityweather.Core.DataValue;

/** A direction (cardinal text and degrees), a magnitude, or both. */
public class VectorPointQuery extends PointQuery {

    public final String cardinalDirection;
    public final int direction;
    public final DataValue magnitude;

    /**
     * The magnitude-only form sets cardinalDirection to null and direction to 0. A 0 here can only
     * be told apart from a real zero direction by checking cardinalDirection.
     */
    public VectorPointQuery(final String productCode, final DataValue magnitude) {
        this(productCode, null, 0, magnitude);
    }

    /**
     * The direction-only form leaves magnitude null.
     */
    public VectorPointQuery(final String productCode, final String cardinalDirection, final int direction) {
        this(productCode, cardinalDirection, direction, null);
    }

    public VectorPointQuery(final String productCode, final String cardinalDirection, final int direction, final DataValue magnitude) {
        super(productCode);
        this.cardinalDirection = cardinalDirection;
        this.direction = direction;
        this.magnitude = magnitude;
    }
}
