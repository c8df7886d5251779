package com.bradanor.velocityweather.Core.PointQuery;

/** A text answer, such as a precipitation type. */
public class TextPointQuery extends PointQuery {

    public final String text;

    public TextPointQuery(final String productCode, final String text) {
        super(productCode);
        this.text = text;
    }
}
