/*
 * Map item contract: a LatLng position plus an Integer id.
 */
package com.bradanor.velocityweather.Utilities.Cluster;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    Integer getId();
}
