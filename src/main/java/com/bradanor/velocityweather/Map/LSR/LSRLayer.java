package com.bradanor.velocityweather.Map.LSR;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.LayerException;
import com.bradanor.velocityweather.Core.LocalStormReport;
import com.bradanor.velocityweather.Map.AnimationView;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.Utilities.AsyncTask;
import com.bradanor.velocityweather.Utilities.Cluster.ClusterManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The <code>LSRLayer</code> subclass of <code>Layer</code> provides a
 * Local Storm Report layer to the map, clustering nearby reports.  It is
 * configured from a <code>LSRLayerOptions</code> object.
 */
public final class LSRLayer extends Layer {

    /**
     * An interface for listening to LSR layer markers.  It is passed both the
     * <code>LocalStormReport</code> object that was clicked and a flag indicating
     * if the marker is currently selected or not.
     */
    public interface OnLSRClickListener {
        void onClick(LocalStormReport lsr, boolean overlayDismissal);
    }

    private List<LocalStormReport> stormReports;
    private ClusterManager clusterManager;
    private Map<Marker, LocalStormReport> markerReports = new ConcurrentHashMap<>();
    private Map<Integer, List<Integer>> clusters;
    private OnLSRClickListener clickListener;

    @Override
    protected void layerDidLoad(LayerOptions options) {
        clusterManager = new ClusterManager<LSRClusterItem>(this);

        LSRLayerOptions lsrOptions = (LSRLayerOptions) options;
        updateReports(lsrOptions.localStormReports);
    }

    private void updateReports(List<LocalStormReport> stormReports) {
        clearMarkers();
        clusterManager.clearItems();
        this.stormReports = new ArrayList<>(stormReports);

        // Run the duplicate removal on a separate thread
        new AsyncTask() {
            private final List<LocalStormReport> reports = new ArrayList<>(LSRLayer.this.stormReports);
            private final List<LSRClusterItem> items = new ArrayList<>();

            @Override
            protected Object doInBackground(Object[] params) {
                return runDuplicateRemoval(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                finishLoad((Void)o);
            }


            protected void finishLoad(Void v) {
                super.onPostExecute(v);
                LSRLayer.this.stormReports = reports;
                for (LSRClusterItem item : items) {
                    LSRLayer.this.clusterManager.addItem(item);
                }
                try {
                    onCameraChange(getCameraPosition(), getProjection());
                } catch (LayerException e) {
                    e.printStackTrace();
                }
            }


            protected Void runDuplicateRemoval(Object... params) {
                // Remove duplicate storm reports
                int i = 0;
                while (i < reports.size()) {
                    int j = i + 1;
                    while (j < reports.size()) {
                        if (reports.get(i).coordinate.equals(reports.get(j).coordinate)) {
                            reports.remove(j);
                            j--;
                        }

                        j++;
                    }

                    LSRClusterItem item = new LSRClusterItem(i, reports.get(i).coordinate);
                    items.add(item);
                    i++;
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void layerDidUnload() {
        clearMarkers();
        clickListener = null;
    }

    @Override
    protected void onCameraChange(CameraPosition position, Projection projection) {
        // Get viewing bounds
        VisibleRegion region = projection.getVisibleRegion();

        // Get clustering data for current zoom
        clusters = clusterManager.getClusters(position.zoom);

        // Get markers needed to be added and removed
        Map<LocalStormReport, Integer> toAdd = new HashMap<>();
        Map<LocalStormReport, Integer> toAnimate = new HashMap<>();
        List<Map.Entry<Marker, LocalStormReport>> toRemove = new ArrayList<>();
        for (Map.Entry<Integer, List<Integer>> entry : clusters.entrySet()) {
            LocalStormReport report = stormReports.get(entry.getKey());
            int count = entry.getValue().size();

            // Check if need to add the report
            if (report != null && region.latLngBounds.contains(report.coordinate)) {
                // See if it needs to be animated or just added
                boolean needsAdd = true;
                for (Map.Entry<Marker, LocalStormReport> curr : markerReports.entrySet()) {
                    needsAdd = curr.getValue().equals(report) ? false : needsAdd;
                }
                if (needsAdd) {
                    toAdd.put(report, count);
                }
                else {
                    toAnimate.put(report, count);
                }
            }
        }

        // Find the current markers that need to be removed
        for (Map.Entry<Marker, LocalStormReport> entry : markerReports.entrySet()) {
            boolean needsRemove = true;
            for (Map.Entry<LocalStormReport, Integer> inner : toAnimate.entrySet()) {
                needsRemove = entry.getValue().equals(inner.getKey()) ? false : needsRemove;
            }
            if (needsRemove) {
                toRemove.add(entry);
            }
        }

        // Remove any markers needed
        for (Map.Entry<Marker, LocalStormReport> entry : toRemove) {
            // Deselect if needed
            if (selectedMarkers.contains(entry.getKey())) {
                deselectLayerMarkers();
            }

            // Remove marker
            entry.getKey().remove();

            // Remove from the map
            markerReports.remove(entry.getKey());
        }

        // Add any markers needed
        for (Map.Entry<LocalStormReport, Integer> entry : toAdd.entrySet()) {
            int count = entry.getValue();
            BitmapDescriptor icon = LSRMarkerIcons.createMarkerIcon(getContext(), entry.getKey().type, count);
            try {
                MarkerOptions options = new MarkerOptions()
                        .position(entry.getKey().coordinate)
                        .alpha(1.0f)
                        .icon(icon)
                        .zIndex(getZIndex());
                Marker marker = addMarker(options);
                if (count == 1) {
                    marker.setTitle(entry.getKey().city);
                    marker.setSnippet(entry.getKey().type);
                }

                markerReports.put(marker, entry.getKey());
            } catch (LayerException e) {
                e.printStackTrace();
            }
        }

        // Update the icons and text of the current markers
        for (Map.Entry<Marker, LocalStormReport> marker : markerReports.entrySet()) {
            // Find the new cluster count
            for (Map.Entry<Integer, List<Integer>> clusterEntry : clusters.entrySet()) {
                if (!stormReports.get(clusterEntry.getKey()).equals(marker.getValue())) {
                    continue;
                }

                int count = clusterEntry.getValue().size();

                // Get the first storm report of this cluster
                int idx = clusterEntry.getValue().get(0);
                LocalStormReport lsr = stormReports.get(idx);
                boolean singleLoc = false;
                for (Integer clusterIdx : clusterEntry.getValue()) {
                    // Get this index's storm report
                    LocalStormReport other = stormReports.get(clusterIdx);
                    // Compare coordinates, if not same count is > 1
                    singleLoc = !lsr.coordinate.equals(other.coordinate) ? true : singleLoc;
                }
                // Get the correct count for bitmap point
                count = singleLoc ? count : 1;
                BitmapDescriptor icon = LSRMarkerIcons.createMarkerIcon(getContext(), lsr.type, count);
                if (!selectedMarkers.contains(marker.getKey())) {
                    // Update text
                    marker.getKey().setIcon(icon);
                    if (count == 1) {
                        marker.getKey().setTitle(lsr.city);
                        marker.getKey().setSnippet(lsr.type);
                    }
                    else {
                        marker.getKey().setTitle(null);
                        marker.getKey().setSnippet(null);
                    }
                }
                // Deselect if selected and new count is greater than 1
                else if (count != 1) {
                    deselectLayerMarkers();
                }
            }
        }
    }

    @Override
    protected void onSelectMarker(Marker marker) {
        if (marker == null) {
            return;
        }

        // Let the click listener know the click event
        if (!selectedMarkers.contains(marker)) {
            LocalStormReport report = markerReports.get(marker);
            if (clusters == null) {
                return;
            }
            for (Map.Entry<Integer, List<Integer>> entry : clusters.entrySet()) {
                if (!stormReports.get(entry.getKey()).equals(report)) {
                    continue;
                }


                if (entry.getValue().size() > 1) {
                    // Zoom in on the cluster
                    deselectLayerMarkers();
                    try {
                        animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), getCameraPosition().zoom + 2.0f));
                    } catch (LayerException e) {
                        e.printStackTrace();
                    }
                }
                else if (entry.getValue().size() == 1) {
                    // Single add to selected
                    selectedMarkers.clear();
                    selectedMarkers.add(marker);
                    if (isUseCallout()) {
                        showCallout(markerReports.get(marker));
                    }
                    if (clickListener != null) {
                        clickListener.onClick(markerReports.get(marker), false);
                    }
                    else {
                        if (!isUseCallout()) {
                            marker.showInfoWindow();
                        }
                    }
                }
            }
        }
        else {
            if (clickListener != null) {
                clickListener.onClick(markerReports.get(marker), true);
            }
            else {
                if (!isUseCallout()) {
                    marker.showInfoWindow();
                }
            }
        }
    }

    @Override
    protected View getInfoContents(Context context, Marker marker) {
        if (markerReports.containsKey(marker)) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.wm_info_window_layout, null);

            TextView titleTextView = (TextView) view.findViewById(R.id.wm_infoWindow_TextView_title);
            TextView siteTextView = (TextView) view.findViewById(R.id.wm_infoWindow_TextView_subtitle);
            ImageView weatherImageView = (ImageView) view.findViewById(R.id.wm_infoWindow_ImageView_weatherImage);
            ImageView arrowImageView = (ImageView) view.findViewById(R.id.wm_infoWindow_ImageView_arrowImage);
            titleTextView.setText("LSR");
            siteTextView.setText("No data");
            weatherImageView.setVisibility(View.GONE);
            arrowImageView.setVisibility(View.GONE);

            LocalStormReport report = markerReports.get(marker);
            if (report != null) {
                titleTextView.setText(report.city);
                siteTextView.setText(report.type);
            }

            return view;
        }

        return null;
    }

    @Override
    protected AnimationView getAnimationView() {
        LSRAnimationView view = null;
        try {
            view = new LSRAnimationView(getContext(), this, getProjection());
        } catch (LayerException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    protected void setVisible(boolean visible) {
        super.setVisible(visible);

        // Set visibility for the markers
        Set<Marker> markers = markerReports.keySet();
        for (Marker marker : markers) {
            marker.setVisible(visible);
        }
    }

    private void clearMarkers() {
        deselectLayerMarkers();
        for (Marker marker : markerReports.keySet()) {
            marker.remove();
        }
        markerReports.clear();
    }

    /**
     * Returns an immutable list of the local storm reports represented on this layer.
     *
     * @return A list of <code>LocalStormReport</code> objects displayed on this layer.
     */
    public List<LocalStormReport> getLocalStormReports() {
        return stormReports != null ? Collections.unmodifiableList(stormReports) : Collections.<LocalStormReport>emptyList();
    }

    /**
     * Returns an immutable Map of the cluster Id's and the array of storm report id's
     * that are included in the cluster.
     *
     * @return A Map representing the cluster storm report id's.
     */
    protected Map<Integer, List<Integer>> getClusters() {
        return clusters != null ? Collections.unmodifiableMap(clusters) : Collections.<Integer, List<Integer>>emptyMap();
    }

    /**
     * Registers a callback to be invoked when a <code>LocalStormReport</code>
     * marker is tapped. When an unselected single marker is tapped and becomes
     * selected, the callback receives the corresponding <code>LocalStormReport</code>
     * along with <code>false</code>.  When the currently selected marker is
     * tapped again, the callback receives its <code>LocalStormReport</code>
     * along with <code>true</code>.
     *
     * @param clickListener The callback that has a user-created implementation.
     */
    public void setOnLSRClickListener(OnLSRClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void showCallout(LocalStormReport report) {
        Bitmap image = LSRMarkerIcons.createInfoBitmap(getContext(), report.type);
        showCalloutView(report.city, report.type, image, null);
    }
}
