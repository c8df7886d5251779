/*
 * Gives one device location as an RxJava Observable. Each subscription first checks the last known
 * fix of every enabled provider and emits the newest one. If there is none, it registers a single
 * listener with all enabled providers and emits the first fix that arrives. The wait is bounded by
 * timeout, which errors if no fix comes in time. Updates are removed on the first fix and whenever
 * the subscription ends.
 */
package com.obdaro.android.mln.application.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Gives the device location once: the newest last known fix of the enabled providers, else the
 * first update that arrives within the given time. Callers must hold the location permission.
 */
public class ObservableLocationService {
    /**
     * Taken from the application context, so this service does not hold on to the Context it was
     * given.
     */
    private final LocationManager locationManager;

    public ObservableLocationService(final Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Observable<Location> getLocation(final int time, final TimeUnit unit) {
        // Observable.create runs the lookup anew for each subscriber, so every subscription sees
        // the current fixes rather than a cached one.
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                Location best = null;
                for (final String provider : locationManager.getProviders(true)) {
                    final Location known = locationManager.getLastKnownLocation(provider);
                    // Only enabled providers are compared, and the newest fix by time wins. For
                    // example, a GPS fix at time 1000 and a network fix at time 2000 give the
                    // network fix. Providers with no fix are skipped.
                    if (known != null && (best == null || known.getTime() > best.getTime())) {
                        best = known;
                    }
                }
                // A known fix completes the stream at once; no updates are requested and the
                // timeout never fires.
                if (best != null) {
                    subscriber.onNext(best);
                    subscriber.onCompleted();
                    return;
                }
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(final Location location) {
                        // Updates are removed before emitting, so a second provider's fix cannot
                        // reach a subscriber that has already completed.
                        locationManager.removeUpdates(this);
                        subscriber.onNext(location);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(final String provider) {
                    }

                    @Override
                    public void onProviderDisabled(final String provider) {
                    }
                };
                // With no enabled providers, nothing is requested, and the timeout's error is the
                // only outcome.
                for (final String provider : locationManager.getProviders(true)) {
                    // A minimum time and distance of 0 take the very first fix. The main looper
                    // gives the callbacks a looper even when subscribing on a thread without one.
                    locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                }
                // Removes the listener when the subscription ends, including when the timeout
                // gives up, so the location providers are not left running.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        locationManager.removeUpdates(listener);
                    }
                }));
            }
        }).timeout(time, unit);
    }
}
