/*
 * Fetches content alerts newer than the user's last visit to the subcategory an MlnUri points at,
 * and records such visits. Each subcategory's last-accessed time is kept in SharedPreferences
 * through Persistence. markAlertAccessed writes the current clock time, and requestAlerts reads it
 * back as the lower bound, so alerts seen before the last mark are not requested again. Results
 * are collected into one list and delivered on the main thread. Empty results, errors and URIs
 * without an alert target all end in onNoAlertsVisible.
 */
package com.obdaro.android.mln.app.interactor;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;

import java.util.List;
import java.util.NoSuchElementException;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public interface ContentAlertInteractor {

    void requestAlerts(@NonNull MlnUri uri, Receiver proxy);
    void markAlertAccessed(@NonNull MlnUri uri);
    void cancelRequest();

    interface Receiver {
        void onAlerts(List<ContentAlert> alerts);
        void onNoAlertsVisible();
    }

    class Impl implements ContentAlertInteractor, KeyedSingleSubscriber.Receiver<Receiver, List<ContentAlert>> {

        private Subscription subscription = null;
        private final ContentAlertService alertService;
        private final SharedPreferences prefs;

        public Impl(final ContentAlertService alertService, final SharedPreferences prefs) {
            this.alertService = alertService;
            this.prefs = prefs;
        }

        @Override
        public void markAlertAccessed(@NonNull final MlnUri uri) {
            final Optional<Subcategory> alertSubcat = alertService.getAlertTarget(uri);
            if(alertSubcat.isPresent()) {
                final String subcatId = alertSubcat.get().getId();
                Persistence.setContentLastAccessed(
                        prefs,
                        subcatId,
                        MobileLocalNews.getClock().timestamp()
                );
            }
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public void requestAlerts(
                @NonNull final MlnUri uri,
                final Receiver receiver
        ) {
            // Any earlier request is cancelled first, so only the latest receiver is called back.
            if (null != subscription) {
                subscription.unsubscribe();
            }

            final Optional<Subcategory> alertSubcat = alertService.getAlertTarget(uri);
            if (alertSubcat.isPresent()) {
                final String subcatId = alertSubcat.get().getId();
                // Last visit stored for this subcategory; the request asks for alerts newer than
                // this, as of DateTime.now().
                final long newerThanTimestamp = Persistence.getContentLastAccessed(prefs, subcatId);

                subscription = alertService.getAlerts(
                        uri,
                        DateTime.now(),
                        newerThanTimestamp
                )
                        .toList()
                        .toSingle()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(KeyedSingleSubscriber.create(this, receiver));
            } else {
                // Called synchronously, before requestAlerts returns, when the URI has no alert
                // target; any earlier request has already been cancelled.
                receiver.onNoAlertsVisible();
            }
        }

        @Override
        public void cancelRequest() {
            if (null != subscription) {
                subscription.unsubscribe();
                // Cleared so that a second cancel finds nothing to unsubscribe.
                subscription = null;
            }
        }

        @Override
        public void onSuccess(final Receiver receiver, final List<ContentAlert> alerts) {
            // An empty list is reported the same way as a missing target, so onAlerts is only
            // called with at least one alert.
            if (alerts.isEmpty()) {
                receiver.onNoAlertsVisible();
            } else {
                receiver.onAlerts(alerts);
            }
        }

        @Override
        public void onError(final Receiver receiver, final Throwable throwable) {
            // NoSuchElementException is not logged, but like every other error it still ends in
            // onNoAlertsVisible.
            if (!(throwable instanceof NoSuchElementException)) {
                Timber.w(throwable, "Failed when attempting to get alerts for receiver %s", receiver);
            }
            receiver.onNoAlertsVisible();
        }
    }
}
