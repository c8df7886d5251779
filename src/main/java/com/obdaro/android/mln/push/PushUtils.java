/*
 * Push helpers: checks Play services availability and opts the user in or out of news pushes.
 * Opting stores the choice, sends a subscribe or unsubscribe request for the current push token,
 * and records a session event. Requests run on the module's background subscription and are only
 * logged. The stored status therefore changes even when the server call fails or no token exists.
 */
package com.obdaro.android.mln.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent;
import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Optional;

import rx.Observable;
import rx.functions.Action1;

import timber.log.Timber;

public final class PushUtils {

    public static final String SETTING_SOUND = "PushUtils.SETTING_SOUND";
    public static final String SETTING_VIBRATE = "PushUtils.SETTING_VIBRATE";

    private PushUtils() {
    }

    public static boolean checkPlayServices(final Context context) {
        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // The status code is logged only on failure; callers get only a boolean.
        if (status != ConnectionResult.SUCCESS) {
            Timber.w("Google Play services unavailable: %d", status);
        }
        return status == ConnectionResult.SUCCESS;
    }

    /** Registers the push token for the app's news pushes. */
    public static void optIn(final SharedPreferences prefs, final Context context, final MLNSession session) {
        // optIn stores status 1 and optOut stores status 2.
        Persistence.setUserOptInStatus(prefs, 1);
        final PushModule pushModule = MobileLocalNews.getPushModule();
        final Optional<String> token = pushModule.getGcmPushToken();
        // With no token yet, no request is sent, but the event below is still recorded.
        if (token.isPresent()) {
            send(pushModule, pushModule.getGeneralPushService().subscribeToGeneral(token.get()), "subscribe");
        }
        session.recordEvent(GenericRecordableEvent.create(session.getClock().timestamp(), "Push", "Opted In", "News"));
    }

    /** Removes the push token from the app's news pushes. */
    public static void optOut(final SharedPreferences prefs, final Context context, final MLNSession session) {
        Persistence.setUserOptInStatus(prefs, 2);
        final PushModule pushModule = MobileLocalNews.getPushModule();
        final Optional<String> token = pushModule.getGcmPushToken();
        if (token.isPresent()) {
            send(pushModule, pushModule.getGeneralPushService().unsubscribeFromGeneral(token.get()), "unsubscribe");
        }
        session.recordEvent(GenericRecordableEvent.create(session.getClock().timestamp(), "Push", "Opted Out", "News"));
    }

    private static void send(final PushModule pushModule, final Observable<GeneralSubscriptionResponse> request,
                             final String what) {
        // The subscription is kept by the push module rather than by the caller.
        pushModule.getBackgroundPushSub().add(request.subscribe(
                new Action1<GeneralSubscriptionResponse>() {
                    @Override
                    public void call(final GeneralSubscriptionResponse response) {
                        // %B prints the boolean in upper case, as in "News push subscribe: TRUE".
                        Timber.i("News push %s: %B", what, response.isSuccess());
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        // Errors end here and are not rethrown, so opting in or out never reports
                        // a failure to its caller.
                        Timber.e(throwable, "News push %s failed", what);
                    }
                }));
    }
}
