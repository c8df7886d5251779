/*
 * Pairs an integer id with a map position so a report can be handed to the clustering utility;
 * LSRLayer uses the report's list index as the id.
 */
package com.bradanor.velocityweather.Map.LSR;

import com.bradanor.velocityweather.Utilities.Cluster.ClusterItem;
import com.google.android.gms.maps.model.LatLng;

final class LSRClusterItem implements ClusterItem {
    private int clusterId;
    private LatLng position;

    LSRClusterItem(int i, LatLng position) {
        this.clusterId = i;
        this.position = position;
    }

    @Override
    public LatLng getPosition() {
        return this.position;
    }

    @Override
    public Integer getId() {
        return this.clusterId;
    }
}
