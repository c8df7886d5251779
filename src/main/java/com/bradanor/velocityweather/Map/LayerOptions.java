package com.bradanor.velocityweather.Map;

/** What a layer is loaded with; subclasses add their own settings. */
public class LayerOptions {

    private float zIndex;

    public LayerOptions zIndex(final float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public float getZIndex() {
        return zIndex;
    }
}
