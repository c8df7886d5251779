package com.bradanor.velocityweather.Core;

/** Thrown when a layer needs its map and is not (or no longer) on one. */
public class LayerException extends Exception {

    public LayerException(final String message) {
        super(message);
    }
}
