package com.bradanor.velocityweather.Core;

/** One time step of a product, its time as the API writes it. */
public class ProductInstance {

    public final String time;

    public ProductInstance(final String time) {
        this.time = time;
    }
}
