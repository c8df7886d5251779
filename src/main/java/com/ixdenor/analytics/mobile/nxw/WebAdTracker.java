/*
 * Keeps the largest share of an ad view seen on screen. startTracking registers for scroll changes
 * and samples at once, each scroll recomputes the visible percentage, and stopTracking
 * unregisters. The maximum is never lowered.
 */
package com.ixdenor.analytics.mobile.nxw;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Measures how much of a web ad view is on screen while tracking runs (only once the SDK is started).
 */
public class WebAdTracker implements ViewTreeObserver.OnScrollChangedListener {

    /**
     * Weak, so the tracker does not keep a discarded ad view alive; every use checks for null.
     */
    private final WeakReference<ViewGroup> wAdView;
    private int maxVisiblePercent;
    private boolean tracking;

    WebAdTracker(final ViewGroup adView) {
        wAdView = new WeakReference<>(adView);
    }

    public void startTracking() {
        final ViewGroup adView = wAdView.get();
        if (!tracking && adView != null && MoatAnalytics.getInstance().isStarted()) {
            tracking = true;
            adView.getViewTreeObserver().addOnScrollChangedListener(this);
            // Samples once, so a view that never scrolls still records a value.
            onScrollChanged();
        }
    }

    public void stopTracking() {
        final ViewGroup adView = wAdView.get();
        if (tracking && adView != null) {
            adView.getViewTreeObserver().removeOnScrollChangedListener(this);
        }
        tracking = false;
    }

    @Override
    public void onScrollChanged() {
        final ViewGroup adView = wAdView.get();
        final int area = adView == null ? 0 : adView.getWidth() * adView.getHeight();
        final Rect visible = new Rect();
        if (area > 0 && adView.isShown() && adView.getLocalVisibleRect(visible)) {
            // Integer percent: a 300 by 250 view with 300 by 125 visible gives 37500 * 100 / 75000
            // = 50.
            maxVisiblePercent = Math.max(maxVisiblePercent, visible.width() * visible.height() * 100 / area);
        }
    }

    int getMaxVisiblePercent() {
        return maxVisiblePercent;
    }
}
