/*
 * Builds a plain multi-line text of app, device, session and push-token details, followed by one
 * line per recent session event.
 */
package com.obdaro.android.mln.debug;

import android.content.Context;
import android.os.Build;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;

/**
 * The diagnostics text attached to support mails and shown on the debug screen.
 */
public final class DebugUtils {

    private DebugUtils() {
    }

    public static CharSequence getDebugTextBlob(final Context context) {
        final MLNSession session = MLNSession.getExistingInstance(context);
        // A missing push token prints as "none" rather than being left out.
        final StringBuilder text = new StringBuilder()
                .append("App id: ").append(MobileLocalNews.getAppId()).append('\n')
                .append("Package: ").append(context.getPackageName()).append('\n')
                .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                .append("Android: ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n")
                .append("Session: ").append(session.getSessionId()).append('\n')
                .append("Push token: ").append(MobileLocalNews.getPushModule().getGcmPushToken().or("none")).append('\n')
                .append("Recent events:\n");
        // Each event line is two spaces, the event's timestamp, a space and the simple name of its
        // class.
        for (Event event : session.getRecentEvents()) {
            text.append("  ").append(event.getTimestamp()).append(' ').append(event.getClass().getSimpleName()).append('\n');
        }
        // The builder is returned as it is; callers that need a String call toString.
        return text;
    }
}
