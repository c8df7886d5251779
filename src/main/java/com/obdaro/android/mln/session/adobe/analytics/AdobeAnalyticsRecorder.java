/*
 * Forwards app events to the Adobe mobile analytics SDK. attach and startSession both rebuild the
 * base context data, and activity pause and resume switch lifecycle collection off and on. onEvent
 * tracks events that implement AdobeAction or AdobeState, passing the base data in so each event
 * builds its own context map.
 */
package com.obdaro.android.mln.session.adobe.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

public class AdobeAnalyticsRecorder extends BaseEventRecorder {

    /**
     * Empty until setup runs, so a resume or event before attach or startSession sends no base
     * keys.
     */
    private Map<String, Object> baseContextData = ImmutableMap.of();

    @Override
    public void attach(Context context, String appName, String appVersion) {
        setup(context, false);
    }

    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
        setup(context, true);
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo info) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        Config.collectLifecycleData(activity, baseContextData);
    }

    @Override
    public void onEvent(Event e) {
        // The two checks are independent, so an event implementing both interfaces is tracked as
        // an action and as a state.
        if (e instanceof AdobeAction) {
            AdobeAction action = (AdobeAction) e;
            Analytics.trackAction(action.getActionName(), action.getContextData(baseContextData));
        }
        if (e instanceof AdobeState) {
            AdobeState state = (AdobeState) e;
            Analytics.trackState(state.getStateName(), state.getContextData(baseContextData));
        }
    }

    private void setup(final Context context, final boolean restart) {
        // The SDK gets the application context rather than the one passed in, which may be an
        // activity.
        final Context appContext = context.getApplicationContext();
        Config.setContext(appContext);
        String appName = "KJEZ";
        // Lowercased with spaces removed before it becomes the suffix of the market name.
        appName = appName.toLowerCase(Locale.US).replace(" ", "");
        baseContextData = ImmutableMap.<String, Object>builder()
                .put("gnt.ProductName", "bcstnewsandroidphone")
                .put("gnt.MarketName", "gpapermobilebcst" + appName)
                .build();
    }
}
