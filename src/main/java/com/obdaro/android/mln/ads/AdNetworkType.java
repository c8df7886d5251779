package com.obdaro.android.mln.ads;

import android.support.annotation.Nullable;
import android.view.View;

import com.google.common.collect.ImmutableSetMultimap;

/**
 * The networks a banner can be filled by: the id names it in a mediation blueprint, the value in metrics.
 */
public enum AdNetworkType {
    ADAGOGO("adagogo", "1", "com.obdaro.android.mln.ads.adagogo"),
    ADMOB("admob", "2", "com.google.android.gms.ads");

    private final String id;
    private final String value;
    private final String viewPackage;

    AdNetworkType(final String id, final String value, final String viewPackage) {
        this.id = id;
        this.value = value;
        this.viewPackage = viewPackage;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * Finds the network whose views fill a banner.
     *
     * @param viewsByClassName the banner's views, keyed by class name
     */
    @Nullable
    public static AdNetworkType getAdNetworkTypeFromView(final ImmutableSetMultimap<String, View> viewsByClassName) {
        for (String className : viewsByClassName.keySet()) {
            for (AdNetworkType type : values()) {
                if (className.startsWith(type.viewPackage)) {
                    return type;
                }
            }
        }
        return null;
    }
}
