/*
 * Holds the tracker configs read from JSON and the live Google Analytics trackers built from them,
 * and sends each event or screen hit to every live tracker. setupTrackers must run before anything
 * is sent: until then the live list is empty, isEmpty returns true and the tracking methods loop
 * over nothing. The live list is an immutable list replaced whole, and every read or swap of it
 * holds lock.
 */
package com.obdaro.android.mln.session.google.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * TrackerGroup is an object that contains a list of TrackerConfig objects. These objects
 * can be parsed from remote configs and encapsulate a group of Google Analytics
 * Service trackerIds for sending data over.
 *
 * A TrackerID is a string that represents a single tracker construct in the Google Analytics
 * Service.
 */
public class TrackerGroup  {

    // Stub definition so it always looks empty
    static TrackerGroup EMPTY_GROUP = new TrackerGroup() {
        // The stub always reports empty, and its setup and tracking overrides do nothing, so a
        // recorder holding it never builds trackers or sends a hit.
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void trackEvent(String category, String action, String label, Long value) {
        }

        @Override
        public void trackView(String screenName) {

        }

        @Override
        public void setupTrackers(GoogleAnalytics instance, String appName, String appVersion, boolean restart) {
        }

        @Override
        public void setApp(String appName, String appVersion) {
        }
    };

    /**
     * Filled by Gson from the "trackers" key and starts as an empty list.
     */
    @Expose
    @SerializedName("trackers")
    private List<TrackerConfig> mConfigs = Collections.emptyList();

    private List<Tracker> mGATrackers = Collections.emptyList();

    /**
     * Guards mGATrackers for each read and for the swap in setupTrackers.
     */
    private final Object lock = new Object();

    /**
     * Transient, so Gson neither reads nor writes it; the weak reference remembers the last
     * instance given to setupTrackers without keeping that instance alive.
     */
    private transient WeakReference<GoogleAnalytics> mGAnalytics = new WeakReference<>(null);

    public void setTrackers(List<TrackerConfig> trackers) {
        // ImmutableList.copyOf takes a copy, so later changes to the caller's list do not reach
        // the group; it throws NullPointerException on a null list or a null element.
        mConfigs = ImmutableList.copyOf(trackers);
    }

    public List<TrackerConfig> getTrackers() {
        return mConfigs;
    }

    public boolean isEmpty() {
        synchronized (lock) {
            return mGATrackers.isEmpty();
        }
    }

    public void setApp(String appName, String appVersion) {
        synchronized (lock) {
            for (Tracker tracker : mGATrackers) {
                tracker.setAppName(appName);
                tracker.setAppVersion(appVersion);
            }
        }
    }

    public void setupTrackers(GoogleAnalytics instance,
                              String appName, String appVersion,
                              boolean restart) {
        Timber.d("Setup Trackers Called!");

        Preconditions.checkNotNull(instance);
        synchronized (lock) {
            // Remember the Analytics instance if it is a new one

            GoogleAnalytics existing = mGAnalytics.get();
            // A cleared or never-set reference yields null, which never equals the instance, so
            // the first call always stores it.
            if ( !instance.equals( existing))
            {
                mGAnalytics = new WeakReference<>(instance);
            }

            ImmutableList.Builder<Tracker> builder = ImmutableList.builder();
            for (TrackerConfig config : mConfigs) {
                Tracker tracker = instance.newTracker(config.getTrackerId());
                // The configured string is parsed, so "25" gives 25.0, and a missing or
                // non-numeric rate falls back to 100.
                tracker.setSampleRate(config.getSamplingRate());
                tracker.setAppName(appName);
                tracker.setAppVersion(appVersion);
                tracker.enableAdvertisingIdCollection(true);
                builder.add(tracker);
                if (restart) {
                    // A screen-view hit flagged as a new session starts a fresh session on this
                    // tracker.
                    tracker.send(new HitBuilders.ScreenViewBuilder()
                            .setNewSession()
                            .build());
                    Timber.d("[Re]Starting new session on tracker %s for %s/%s",
                            config.getTrackerId(),
                            appName,
                            appVersion
                    );
                } else {
                    Timber.d("Restoring tracker %s for %s/%s",
                            config.getTrackerId(),
                            appName, appVersion
                    );
                }
            }
            mGATrackers = builder.build();
        }
    }

    public void trackEvent(String category, String action, String label, Long value) {
        synchronized (lock) {
            for (Tracker tracker : mGATrackers) {
                // The value is unboxed for setValue, so it must be non-null;
                // GoogleAnalyticsRecorder passes 0 when the value is absent.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
            }
        }
    }

    public void close() {
    }

    public void trackView(String screenName) {
        synchronized (lock) {
            for (Tracker tracker : mGATrackers) {
                // The screen name stays set on the tracker, so hits sent through it afterwards
                // also carry this name.
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

}
