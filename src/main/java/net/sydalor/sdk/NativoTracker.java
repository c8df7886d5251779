/*
 * Watches ad views inside a scrolling container and fires a one-time impression for each ad once
 * enough of it is visible, optionally for a required time. The constructor creates a hidden
 * WebView and hooks a scroll listener onto the container; startAdPlacementTrackingOnView registers
 * ads keyed by adData.hashCode(). On each scroll change the listener measures visibility, pauses
 * timers for ads that are hidden or below the threshold, and starts or resumes timers otherwise.
 * firePrimaryImpression moves the key from trackedAds to trackedIds, then loads a pixel page in
 * the WebView.
 */
package net.sydalor.sdk;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class NativoTracker {
    private WebView webView;
    /**
     * Ads still waiting for an impression, keyed by adData.hashCode(), so two ad data objects with
     * equal hash codes share one entry.
     */
    private ConcurrentHashMap<Integer, TrackedAd> trackedAds;
    /**
     * Keys whose impression has already fired; they are never added to trackedAds again.
     */
    private ConcurrentSkipListSet<Integer> trackedIds;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    public NativoTracker(ViewGroup container) {
        this.trackedAds = new ConcurrentHashMap<>();
        this.trackedIds = new ConcurrentSkipListSet<>();
        this.webView = new WebView(container.getContext().getApplicationContext());
        this.webView.getSettings().setJavaScriptEnabled(true);

        this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // ConcurrentHashMap iteration tolerates firePrimaryImpression removing entries
                // during this loop.
                for (TrackedAd trackedAd : NativoTracker.this.trackedAds.values()) {
                    View view = trackedAd.view;

                    // Pause/Resume timers
                    boolean isVisible = view.isShown();
                    // isShown() is false if this view or an ancestor is not VISIBLE, so the area
                    // check is skipped.
                    if (!isVisible) {
                        if (trackedAd.timer != null) {
                            NativoSDK.log("Timer paused.");
                            TickTimer timer = trackedAd.timer;
                            // The paused flag prevents a second cancel on every later scroll event
                            // while the ad stays out of view.
                            if (!timer.paused && timer.countDownTimer != null) {
                                timer.countDownTimer.cancel();
                            }
                            timer.paused = true;
                        }
                        continue;
                    }

                    Rect bounds = new Rect();
                    boolean anyVisible = view.getLocalVisibleRect(bounds);
                    // Example: a 200x100 view with a visible rect of 200x50 gives 10000 of 20000
                    // pixels, so 50%.
                    int visibleArea = anyVisible ? (bounds.right - bounds.left) * (bounds.bottom - bounds.top) : 0;
                    int totalArea = view.getWidth() * view.getHeight();
                    int percentVisible = 0;
                    // A view with zero width or height stays at 0%, avoiding division by zero.
                    if (totalArea != 0)
                        percentVisible = (int) ((((float) visibleArea / (float) totalArea) * 100));

                    NativoSDK.log("Ad Visible Area: " + percentVisible + "%");

                    // The threshold is inclusive, and the float result above is truncated, so
                    // 49.9% counts as 49.
                    if (percentVisible >= trackedAd.adData.visitorInfo.requiredVisiblePercent) {
                        // Fire impression when applicable
                        if (trackedAd.adData.visitorInfo.requiredViewTimeMs == 0) {
                            // firePrimaryImpression removes the entry, so later scrolls cannot
                            // fire it again.
                            firePrimaryImpression(trackedAd.adData);
                        } else {
                            // Start a timer if necessary
                            if (trackedAd.timer == null) {
                                // Integer division: 2500 ms is logged as 2 seconds.
                                NativoSDK.log("A timer created with delay: " + trackedAd.adData.visitorInfo.requiredViewTimeMs / 1000 + " seconds");
                                // The timer is created once per ad and reused on later scrolls;
                                // its onFinish fires the impression.
                                trackedAd.timer = new TickTimer(trackedAd.adData.visitorInfo.requiredViewTimeMs, trackedAd.adData.visitorInfo.requiredViewTimeMs) {
                                    @Override
                                    public void onFinish() {
                                        NativoTracker.this.firePrimaryImpression(trackedAd.adData);
                                    }
                                };
                            } else {
                                NativoSDK.log("Timer resumed.");
                            }
                            // Start or resume the countdown
                            trackedAd.timer.start();
                        }
                    } else if (trackedAd.timer != null) {
                        NativoSDK.log("Timer paused.");
                        TickTimer timer = trackedAd.timer;
                        if (!timer.paused && timer.countDownTimer != null) {
                            timer.countDownTimer.cancel();
                        }
                        timer.paused = true;
                    }
                }
            }
        };

        container.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    public void setContainer(ViewGroup container) {

    }

    public void startAdPlacementTrackingOnView(View adView, NativoAdData adData) {
        // Ads whose impression has fired are rejected here.
        if (trackedIds.contains(adData.hashCode())) {
            NativoSDK.log("Ad has already been tracked. Aborting start.");
            return;
        }

        TrackedAd existing = trackedAds.get(adData.hashCode());
        // A repeat call for a pending ad only rebinds the view and keeps any running timer.
        if (existing != null) {
            existing.view = adView;
            return;
        }

        NativoSDK.log("Started tracking new ad.");

        // A new ad is first measured on the next scroll change, not now.
        trackedAds.put(adData.hashCode(), new TrackedAd(adView, adData));
    }

    final void firePrimaryImpression(NativoAdData adData) {
        // Adding to trackedIds before removing from trackedAds means a concurrent start call sees
        // the ad as fired, not as new.
        trackedIds.add(adData.hashCode());
        trackedAds.remove(adData.hashCode());

        String primaryImpressionUrl;
        if (adData.isAdContentAvailable)
            primaryImpressionUrl = adData.vCpmImpressionPixelUrl;
        else
            primaryImpressionUrl = adData.viewableTrackingUrl;

        if (primaryImpressionUrl != null && !primaryImpressionUrl.isEmpty()) {
            String additionalTrackingCode = "";

            if (adData.isViewableImpression)
                additionalTrackingCode = adData.thirdPartyTrackingTags;

            // The hidden 1x1 image makes the WebView request the impression URL.
            String htmlCode = "<html><body>" + additionalTrackingCode + "<img src='" + primaryImpressionUrl
                    + "' height='1' width='1' style='display:none'></body></html>";
            // permanentLink serves as the base URL against which relative URLs in the page
            // resolve.
            String baseUrl = adData.permanentLink;

            NativoSDK.log("Primary impression tracking" + (additionalTrackingCode.length() > 0 ? "and third party tags" : "") + " fired");
            webView.loadDataWithBaseURL(baseUrl, htmlCode, "text/html", "UTF-8", null);
        } else {
            NativoSDK.log("Could not fire primary impression. Tracking URL is null");
        }
    }

    final static class TrackedAd {
        View view;
        NativoAdData adData;
        /**
         * Null until the ad first reaches the visibility threshold with a non-zero required view
         * time.
         */
        TickTimer timer;

        TrackedAd(View view, NativoAdData adData) {
            this.view = view;
            this.adData = adData;
        }
    }
}
