package com.bradanor.velocityweather.Map;

/** Told when a layer has refreshed its data (error null) or failed to. */
public interface RefreshLayerCallback {
    void onRefresh(Layer layer, Throwable error);
}
