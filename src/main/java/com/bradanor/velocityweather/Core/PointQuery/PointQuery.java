package com.bradanor.velocityweather.Core.PointQuery;

/** The value of a product at one point, as a point query answers it. */
public abstract class PointQuery {

    public final String productCode;

    protected PointQuery(final String productCode) {
        this.productCode = productCode;
    }
}
