package com.bradanor.velocityweather.Map;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.ProductInstance;
import com.bradanor.velocityweather.Core.RequestGraphicalProduct;
import com.bradanor.velocityweather.Core.RequestTextProduct;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Utilities.AsyncTask;
import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public abstract class AnimationLayer extends Layer {

    /**************************************************************************/
    // Static objects
    /**************************************************************************/
    /**
     * Interface definition for a callback to be invoked when an animation
     * layer's products have been updated.
     */
    public interface AnimationLayerListener {
        void didUpdateInstances(AnimationLayer animationLayer, List<ProductInstance> productInstances);
    }

    /**************************************************************************/
    // Public static constants
    /**************************************************************************/
    public static final int RADAR = 0;
    public static final int FORECAST = 1;

    /**************************************************************************/
    // Protected parameters
    /**************************************************************************/
    protected String productName;
    protected String productCode;
    protected String productConfig;
    protected float timestep;
    protected float expires;
    protected List<ProductInstance> productInstances = new ArrayList<>();
    protected AnimationLayerListener listener;
    protected boolean animated = true;
    protected RequestGraphicalProduct requestProduct;

    /**************************************************************************/
    // Private parameters
    /**************************************************************************/
    private int type = RADAR;

    /**************************************************************************/
    // Package internal runtime methods
    /**************************************************************************/

    /**
     * @see Layer#refresh(RefreshLayerCallback)
     */
    @Override
    protected void refresh(final RefreshLayerCallback refreshLayerCallback) { }

    /**************************************************************************/
    // Public runtime methods
    /**************************************************************************/

    /**
     * Returns the newest ProductInstance: the first instance in the list for
     * radar layers, the last one for forecast layers.
     *
     * Returns null if the productInstances list is empty or null
     *
     * @return the newest ProductInstance
     */
    public ProductInstance getNewestProductInstance() {
        if (productInstances != null && !productInstances.isEmpty()) {
            return type == RADAR ? productInstances.get(0)
                    : productInstances.get(productInstances.size() - 1);
        }
        return null;
    }

    /**
     * Gets a copy of the list of product instances available.
     *
     * @return the product instances or empty list
     */
    public List<ProductInstance> getProductInstances() {
        return new ArrayList<>(productInstances);
    }

    /**
     * Get the animation layer's type.
     *
     * @return radar or forecast
     */
    @Type
    public int getType() {
        return type;
    }

    public AsyncTask getLegend(final VelocityWeatherAPI.RequestProductLegendsCallback callback) {
        AsyncTask request = null;
        if (productCode != null && productConfig != null) {
            request = VelocityWeatherAPI.requestLegends(productCode, productConfig, callback);
        } else {
            callback.onResponse(null, new Throwable("productCode == null || productConfig == null"));
        }
        return request;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductConfig() {
        return productConfig;
    }

    public String getProductName() {
        return productName;
    }

    public boolean isAnimated() {
        return animated;
    }

    /**
     * Set the type for the animation layer.
     *
     * @param type See the constants defined in AnimationLayer, RADAR or FORECAST.
     */
    protected void setType(@Type int type) {
        this.type = type;
    }

    public RequestTextProduct getPointQuery(final LatLng latLng, final VelocityWeatherAPI.RequestPointQueryCallback callback) {
        RequestTextProduct request = null;
        if (latLng != null && callback != null) {
            if (getNewestProductInstance() != null) {
                final String forecastTime = requestProduct != null ? requestProduct.getForecastTime() : null;
                request = VelocityWeatherAPI.requestPointQuery(productCode,
                        productConfig,
                        !TextUtils.isEmpty(forecastTime) ? forecastTime : getNewestProductInstance().time,
                        !TextUtils.isEmpty(forecastTime) ? getNewestProductInstance().time : null,
                        latLng, callback);
            } else {
                final Throwable exception = new Throwable("No product instances for productCode " + productCode);
                callback.onResponse(null, exception);
            }
        }
        return request;
    }

    /**************************************************************************/

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

    }
}
