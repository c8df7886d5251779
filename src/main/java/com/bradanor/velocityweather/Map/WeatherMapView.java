package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.UI.CalloutView;
import com.bradanor.velocityweather.UI.Legend.LegendInfoLayout;
import com.bradanor.velocityweather.UI.Legend.LegendSlidePagerAdapter;
import com.bradanor.velocityweather.UI.Legend.LegendViewPager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * WeatherMapView is a class used to draw Google Maps and legends.
 */
public class WeatherMapView extends RelativeLayout {
    private MapView mapView;

    // WeatherMapView
    RelativeLayout uiLayout;
    RelativeLayout mapLayout;
    CalloutView calloutView;

    private float density;

    LegendViewPager legendViewPager;
    LegendSlidePagerAdapter legendSlidePagerAdapter;
    LegendInfoLayout legendInfoLayout;

    private static final int MIN_SWIPE_DISTANCE_Y = 8;
    // LongTouchHandler
    private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private final Handler handler = new Handler();
    private float pressX, pressY;
    // Runs after the long press timeout while the finger stays down.
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (longTouchListener != null) {
                boolean rectLegend = false;
                boolean rectCallout = false;
                // If there is a valid legend.
                if (legendViewPager != null
                        && legendViewPager.getVisibility() == VISIBLE) {
                    int[] locationLegend = new int[2];
                    legendViewPager.getLocationOnScreen(locationLegend);
                    rectLegend = new Rect(locationLegend[0], (int) (locationLegend[1] - (density * 30)),
                        locationLegend[0] + legendViewPager.getWidth(),
                        locationLegend[1] + legendViewPager.getHeight()).
                        contains((int) pressX, (int) pressY);
                }
                // Check if the long press is inside the callout view.
                if (calloutView != null
                        && calloutView.getVisibility() == VISIBLE) {
                    int[] locationLegend = new int[2];
                    calloutView.getLocationOnScreen(locationLegend);
                    rectCallout = new Rect(locationLegend[0], (int) (locationLegend[1] - (density * 30)),
                        locationLegend[0] + calloutView.getWidth(),
                        locationLegend[1] + calloutView.getHeight()).
                        contains((int) pressX, (int) pressY);
                }
                if (googleMap != null) {
                    // Long Press is in the callout view or legend.
                    if (rectCallout || rectLegend) {
                        // Disable scroll and zoom gestures for maps.
                        googleMap.getUiSettings().
                                setScrollGesturesEnabled(false);
                        googleMap.getUiSettings().
                                setZoomGesturesEnabled(false);
                    }
                }
                // Handles events only if the legend is touched and
                // if the legend is not scrolling.
                if (pendingTouchEvent != null && rectLegend) {
                    if (!legendViewPager.isScrolling()) {
                        Pair<Integer, String> legendValues = legendViewPager.getColor((int) pressX);
                        if (legendValues != null) {
                            legendInfoLayout.setVisibility(VISIBLE);
                            // Set label and color to info layout.
                            legendInfoLayout.setParams(legendValues.second, legendValues.first);

                            RelativeLayout.LayoutParams params = (LayoutParams) legendInfoLayout.
                                                                    getLayoutParams();
                            params.leftMargin = computeLegendLeftMargin(pressX);
                            legendInfoLayout.setLayoutParams(params);

                            // Disable sliding the legend while the legend info
                            // label is showing.
                            legendViewPager.setPagingEnabled(false);

                            if (legendInfoListener != null) {
                                legendInfoListener.onLegendInfoShow();
                            }
                        }
                    }
                }
                // If the long press was not inside the legend or callout
                // view, then we notify the long touch handler.
                if (pendingTouchEvent != null && !rectLegend
                        && !rectCallout) {
                    longTouchListener.onLongTouch(pendingTouchEvent, pressX,
                            pressY);
                }
            }
        }
    };
    private MotionEvent pendingTouchEvent;
    private LongTouchListener longTouchListener;
    private TouchListener touchListener;
    private LegendInfoListener legendInfoListener;
    private OnRotateListener rotateListener;

    private GoogleMap googleMap;

    private boolean calloutTouched = false;
    private boolean legendTouched = false;

    /* Listeners */
    /**************************************************************************/
    /**
     * Interface definition for a callback to be invoked when the WeatherMapView is long touched.
     *
     */
    interface LongTouchListener {
        boolean onLongTouch(MotionEvent event, float x, float y);
    }

    /**
     * Interface definition for a callback to be invoked when the WeatherMapView is touched.
     *
     */
    interface TouchListener {
        boolean onTouch(View v, MotionEvent event);
    }

    /**
     * Interface definition for a callback to be invoked when the legend info
     * view appears or disappears
     *
     */
    interface LegendInfoListener {
        void onLegendInfoShow();
        void onLegendInfoHide();
    }

    /**
     * Interface definition for a callback to be invoked when the configuration changes.
     *
     */
    interface OnRotateListener {
        void onRotate();
    }

    /**************************************************************************/

    public WeatherMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    public WeatherMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public WeatherMapView(Context context) {
        super(context);
        this.initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.wm_weather_map_view, this, true);

        mapView = (MapView) this.findViewById(R.id.wm_WeatherMapView_GoogleMapView);

        uiLayout = (RelativeLayout) this.findViewById(R.id.wm_WeatherMapView_UILayout);
        mapLayout = (RelativeLayout) this.findViewById(R.id.wm_WeatherMapView_mapLayout);
        calloutView = (CalloutView) this.findViewById(R.id.wm_WeatherMapView_CalloutView);
        density = getContext().getResources().getDisplayMetrics().density;

        legendViewPager = (LegendViewPager)findViewById(R.id.wm_WeatherMapView_LegendViewPager);
        this.legendSlidePagerAdapter = new LegendSlidePagerAdapter(context);
        this.legendViewPager.setAdapter(this.legendSlidePagerAdapter);

        legendInfoLayout = (LegendInfoLayout) this.
                                    findViewById(R.id.wm_WeatherMapView_LegendInfoLayout);
    }

    protected void setMapPadding(int left, int top, int right, int bottom) {
        double ratio = getContext().getResources().getDisplayMetrics().density;

        // Adjusting the callout view and legend view on map padding changes
        RelativeLayout.LayoutParams params = (LayoutParams) this.calloutView.getLayoutParams();
        params.bottomMargin = bottom;
        params.leftMargin = (int) (left + 10 * ratio);
        params.rightMargin = (int) (right + 10 * ratio);
        this.calloutView.setLayoutParams(params);

        params = (LayoutParams) this.legendViewPager.getLayoutParams();
        params.bottomMargin = bottom;
        params.leftMargin = left;
        params.rightMargin = right;
        this.legendViewPager.setLayoutParams(params);

        params = (LayoutParams) this.legendInfoLayout.getLayoutParams();
        params.bottomMargin = (int) (bottom + 50 * ratio);
        this.legendInfoLayout.setLayoutParams(params);
    }



    public boolean dispatchTouchEvent(MotionEvent event) {
        // Records whether the legend was touched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (legendViewPager != null
                    && legendViewPager.getVisibility() == VISIBLE) {
                int[] locationLegend = new int[2];
                legendViewPager.getLocationOnScreen(locationLegend);
                legendTouched = new Rect(locationLegend[0], (int) (locationLegend[1] - (density * 30)),
                    locationLegend[0] + legendViewPager.getWidth(),
                    locationLegend[1] + legendViewPager.getHeight()).
                    contains((int) event.getRawX(), (int) event.getRawY());
            }
        }
        // Checks if the callout has been touched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Checks if we have the callout view on the screen
            if (calloutView != null
                    && calloutView.getVisibility() == VISIBLE) {
                int[] locationCallout = new int[2];
                calloutView.getLocationOnScreen(locationCallout);
                calloutTouched = new Rect(locationCallout[0], (int) (locationCallout[1] - (density * 30)),
                    locationCallout[0] + calloutView.getWidth(),
                    locationCallout[1] + calloutView.getHeight()).
                    contains((int) event.getRawX(), (int) event.getRawY());
            }
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int[] locationWMView = new int[2];
            this.getLocationOnScreen(locationWMView);
            boolean rectTouch = new Rect(locationWMView[0], locationWMView[1],
                    locationWMView[0] + this.getWidth(),
                    locationWMView[1] + this.getHeight()).
                    contains((int) event.getRawX(), (int) event.getRawY());
            if (rectTouch) {
                pendingTouchEvent = MotionEvent.obtain(event);
                pressX = pendingTouchEvent.getRawX();
                pressY = pendingTouchEvent.getRawY();
                handler.postDelayed(longPressRunnable, longPressTimeout);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // If legend info is showing, move the info callout appropriately.
            if (legendInfoLayout.getVisibility() == VISIBLE) {
                Pair<Integer, String> legendValues =
                        legendViewPager.getColor((int) event.getRawX());
                if (legendValues != null) {
                    // Set label and color to info layout.
                    legendInfoLayout.setParams(legendValues.second, legendValues.first);

                    RelativeLayout.LayoutParams params =
                            (LayoutParams) legendInfoLayout.getLayoutParams();
                    params.leftMargin = computeLegendLeftMargin(event.getRawX());
                    legendInfoLayout.setLayoutParams(params);
                }
            } else { // Otherwise, compute swipe distance from the long press point.
                double swipeDistance = Math.sqrt(Math.pow(event.getRawX() - pressX,
                        2) + Math.pow(event.getRawY() - pressY, 2));

                if (swipeDistance > MIN_SWIPE_DISTANCE_Y * density) {
                    handler.removeCallbacks(longPressRunnable);
                    pendingTouchEvent = null;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Enable sliding of legend and hide the info callout.
            legendViewPager.setPagingEnabled(true);
            legendInfoLayout.setVisibility(GONE);
            /* Cancel the pending long press */
            handler.removeCallbacks(longPressRunnable);

            pendingTouchEvent = null;

            // Re-enable the map's scroll and zoom gestures if the touch
            // started on the callout view or the legend.
            if (googleMap != null
                    && (calloutTouched || legendTouched)) {
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
            }

            if (legendInfoListener != null) {
                // Notify the event to the listeners.
                legendInfoListener.onLegendInfoHide();
            }
        }

        // Notify to the listeners whether there was no touch on the callout
        // view nor the legend.
        if (touchListener != null && (!calloutTouched && !legendTouched)) {
            touchListener.onTouch(this, event);
        }

        // Returns to the default state for the next dispatch touch event.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            calloutTouched = false;
            legendTouched = false;
        }

        return super.dispatchTouchEvent(event);
    }

    private int computeLegendLeftMargin(float x) {
        int padding = (int) (7 * density);
        int legendLeftMargin = (int) (x - legendInfoLayout.getWidth() * 0.5);

        if ((x - legendInfoLayout.getWidth() / 2 - padding < 0)) {
            legendLeftMargin = padding;
        } else if (x + legendInfoLayout.getWidth() / 2 >=
                            mapView.getWidth() - padding) {
            legendLeftMargin = mapView.getWidth()
                    - legendInfoLayout.getWidth()
                    - padding;
        }

        return legendLeftMargin;
    }

    @Override
    protected void onLayout(boolean changes, int l, int t, int r, int b) {
        super.onLayout(changes, l, t, r, b);
    }

    // Override the method onConfigurationChanged (triggered when orientation is changed)
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (rotateListener != null) {
            rotateListener.onRotate();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
    }

    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }

        mapView = null;
        calloutView = null;
        legendViewPager = null;
        legendSlidePagerAdapter = null;
        legendInfoLayout = null;
        googleMap = null;
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (mapView != null) {
            mapView.onSaveInstanceState(savedInstanceState);
        }
    }

    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    void getMapAsync(final OnMapReadyCallback callback) {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    WeatherMapView.this.googleMap = googleMap;

                    if (callback != null) {
                        callback.onMapReady(googleMap);
                    }
                }
            });
        }
    }

    /**
     * Attach the WeatherMapView listener to the object
     * @param onWeatherMapViewTouchListener the WeatherMapView touch listener
     *                                      for this WeatherMapView object
     */
    void setOnWeatherMapViewTouchListener(TouchListener onWeatherMapViewTouchListener) {
        touchListener = onWeatherMapViewTouchListener;
    }

    /**
     * Attach the WeatherMapView listener to the object
     * @param weatherMapViewRotateListener the WeatherMapView rotate listener
     *                                      for this WeatherMapView object
     */
    void setOnWeatherMapViewRotateListener(
            OnRotateListener weatherMapViewRotateListener) {
        rotateListener = weatherMapViewRotateListener;
    }

    /**
     * Attach the WeatherMapView listener to the object
     * @param onWeatherMapViewTouchListener the WeatherMapView long touch listener
     *                                      for this WeatherMapView object
     */
    void setOnWeatherMapViewLongTouchListener(LongTouchListener onWeatherMapViewTouchListener) {
        longTouchListener = onWeatherMapViewTouchListener;
    }

    /**
     * Attach the WeatherMapView legend label listener to the object
     * @param onLegendInfoListener listener to show and hide a legend info label
     */
    public void setOnWeatherMapViewLegendInfoListener(LegendInfoListener onLegendInfoListener) {
        legendInfoListener = onLegendInfoListener;
    }
}
