/*
 * Checks that ClusterManager merges two nearby items into one cluster when zoomed out and keeps
 * them apart when zoomed in.
 */
package com.bradanor.velocityweather.Map;

import static org.junit.Assert.assertEquals;

import com.bradanor.velocityweather.Utilities.Cluster.ClusterItem;
import com.bradanor.velocityweather.Utilities.Cluster.ClusterManager;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class ClusterManagerTest {

    /**
     * Builds a ClusterItem whose position is a new LatLng from the given coordinates on each call.
     */
    private static ClusterItem item(final int id, final double lat, final double lon) {
        return new ClusterItem() {
            @Override
            public LatLng getPosition() {
                return new LatLng(lat, lon);
            }

            @Override
            public Integer getId() {
                return id;
            }
        };
    }

    @Test
    public void nearbyReportsClusterWhenZoomedOutAndSplitWhenZoomedIn() {
        ClusterManager<ClusterItem> manager = new ClusterManager<>(null);
        manager.addItem(item(0, 39.10, -94.60));
        manager.addItem(item(1, 39.12, -94.62));
        // The two items lie about 0.02 degrees apart. At zoom 4 they fall into one cluster that
        // holds both, as the check on size 2 confirms. At zoom 14 each item is its own cluster.
        assertEquals(1, manager.getClusters(4f).size());
        assertEquals(2, manager.getClusters(14f).size());
        assertEquals(2, manager.getClusters(4f).get(0).size());
    }
}
