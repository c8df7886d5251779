/*
 * Turns session events into Google Analytics hits through a TrackerGroup parsed from a JSON
 * config. The constructor parses the config and falls back to TrackerGroup.EMPTY_GROUP when no
 * tracker has an ID. attach and startSession then build the trackers through setup, and
 * startSession also opens a new session on each tracker. Until one of them has run the group holds
 * no trackers, so onEvent drops every event. An event implementing both GoogleAnalyticsEvent and
 * GoogleAnalyticsScreen produces an event hit and a screen hit.
 */
package com.obdaro.android.mln.session.google.analytics;

import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.tools.data.DataUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.util.List;

import timber.log.Timber;

/**
 * GoogleAnalyticsRecorder integrates GoogleAnalyticsEvents and GoogleAnalyticsScreen
 * with the Google Analytics recorder APIs.
 */
public class GoogleAnalyticsRecorder extends BaseEventRecorder {

    private static final boolean DEBUG = false;

    private GoogleAnalytics mGAInstance;

    private TrackerGroup mTrackerGroup;

    private boolean mIsAdmin;

    public GoogleAnalyticsRecorder(String configJson, boolean isAdmin) {
        // decode the incoming JSON config
        mIsAdmin = isAdmin;
        // Any parse failure is printed and rethrown unchecked, so a malformed config stops
        // construction.
        try {
            Gson gson = DataUtils.gson();
            mTrackerGroup = gson.fromJson(configJson, TrackerGroup.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // if there are no valid trackers, prevent it from startup
        if (mTrackerGroup != null) {
            List<TrackerConfig> configs = mTrackerGroup.getTrackers();
            int valid = 0;
            // A group is dropped only when it lists trackers and none of them has a non-empty ID.
            // A group that mixes blank and valid IDs keeps every entry, and a group with no
            // trackers is kept as it is.
            if (configs != null && configs.size() > 0) {
                for (int i = 0; i < configs.size(); i++) {
                    if (!Strings.isNullOrEmpty(configs.get(i).getTrackerId())) {
                        valid++;
                    }
                }
                if (valid == 0) {
                    Timber.d(" Found no valid trackers, preventing group start");
                    mTrackerGroup = null;
                }
            }
        }

        // replace the non working one with a dud so nothing chokes
        if (mTrackerGroup == null) {
            Timber.d("Did not find any Google Analytics trackers.");
            // The stub group accepts every call without acting, so later methods need no null
            // checks.
            mTrackerGroup = TrackerGroup.EMPTY_GROUP;
        }
    }


    @Override
    public void attach(Context context, String appName, String appVersion) {
        setup(context, appName, appVersion, false);
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo info) {
        mTrackerGroup.close();
    }

    @Override
    public void onEvent(Event event) {
        if (!mTrackerGroup.isEmpty()) {
            if (event instanceof GoogleAnalyticsEvent) {
                GoogleAnalyticsEvent rEvent = (GoogleAnalyticsEvent) event;
                String eCat = rEvent.getEventCategory();
                String eAction = rEvent.getEventAction();
                String eLabel = rEvent.getEventLabel();
                Optional<Long> eValue = rEvent.getEventValue();
                // Every tracker in the group receives this same hit, with an absent value sent as
                // 0.
                mTrackerGroup.trackEvent(eCat, eAction, eLabel, eValue.or(0L));
            }
            if (event instanceof GoogleAnalyticsScreen) {
                GoogleAnalyticsScreen screen = (GoogleAnalyticsScreen) event;
                String screenName = screen.getScreenName();
                if (mIsAdmin) {
                    // Admin sessions use the admin name when one is present and otherwise keep the
                    // ordinary name.
                    screenName = screen.getScreenNameForAdmin().or(screenName);
                }
                mTrackerGroup.trackView(screenName);
            }
        }
    }

    private void setup(Context context, String appName, String appVersion, boolean restart) {
        Context appContext = context.getApplicationContext();
        // assure local dispatches are 60 seconds.

        if (mGAInstance == null) {

            // The instance is fetched from the application context only on the first setup and is
            // reused afterwards; the 60-second local dispatch period is set at that point.
            mGAInstance = GoogleAnalytics.getInstance(appContext);
            mGAInstance.setLocalDispatchPeriod(60);
        }

        // Trackers are rebuilt on every call and replace the previous set; restart is false from
        // attach and true from startSession.
        mTrackerGroup.setupTrackers(
                mGAInstance,
                appName,
                appVersion,
                restart
        );
    }

    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
        setup(context, appName, appVersion, true);
    }
}
