package com.bradanor.velocityweather.Utilities.Cluster;

import com.bradanor.velocityweather.Map.Layer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups items that fall in the same grid cell at a zoom level: a cell is CELL_PIXELS of a
 * 256-pixel world tile. Each cluster is keyed by the id of its first item.
 */
public class ClusterManager<T extends ClusterItem> {

    private static final double CELL_PIXELS = 48;

    private final List<T> items = new ArrayList<>();

    public ClusterManager(final Layer layer) {
    }

    public synchronized void addItem(final T item) {
        items.add(item);
    }

    public synchronized void clearItems() {
        items.clear();
    }

    public synchronized Map<Integer, List<Integer>> getClusters(final float zoom) {
        double cell = 360.0 / (256.0 * Math.pow(2, zoom)) * CELL_PIXELS;
        Map<String, List<Integer>> cells = new LinkedHashMap<>();
        for (T item : items) {
            String key = (long) Math.floor(item.getPosition().longitude / cell) + ":" + (long) Math.floor(item.getPosition().latitude / cell);
            List<Integer> ids = cells.get(key);
            if (ids == null) {
                ids = new ArrayList<>();
                cells.put(key, ids);
            }
            ids.add(item.getId());
        }
        Map<Integer, List<Integer>> clusters = new LinkedHashMap<>();
        for (List<Integer> ids : cells.values()) {
            clusters.put(ids.get(0), ids);
        }
        return clusters;
    }
}
