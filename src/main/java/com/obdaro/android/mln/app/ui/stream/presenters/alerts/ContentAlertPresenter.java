/*
 * Shows one app-provided content alert in a stream. The presenter fetches alerts through
 * ContentAlertInteractor when prepared, started without a cached alert, or when refreshObservable
 * emits, and caches the shown alert in ContentAlertStreamData. The interactor calls back onAlerts
 * or onNoAlertsVisible. An alert that is missing or whose display end has passed makes the stream
 * remove itself, as does dismissing or launching the alert. prepare can leave a listener pending
 * until the first visible alert arrives.
 */
package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.interactor.ContentAlertInteractor;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.content.Article;
import com.google.common.base.Optional;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable;

import java.lang.ref.WeakReference;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Presenter for App provided content alerts.
 */
public class ContentAlertPresenter implements AlertPresenter, Preparable, ContentAlertInteractor.Receiver {
    private final ContentAlertStreamData streamData;
    private final Observable<String> refreshObservable;
    private final ContentAlertInteractor alertInteractor;
    /**
     * Empty until attachView, so callbacks that arrive with no view only update the stream data.
     */
    private WeakReference<AppAlertView> viewRef = new WeakReference<>(null);
    /**
     * Set only while prepare waits for a first alert; it is cleared after notifying, or by
     * cancelPrepare.
     */
    @Nullable
    private PrepListener prepCompleteListener = null;
    private Subscription refreshSubscription;
    /**
     * Guards dismissAlert so that the alert is cleared and the stream removed at most once, even
     * if launch, dismiss and an empty result all arrive.
     */
    private boolean removed = false;

    public ContentAlertPresenter(ContentAlertStreamData streamData, Observable<String> refreshObservable, ContentAlertInteractor alertInteractor) {
        this.streamData = streamData;
        this.refreshObservable = refreshObservable;
        this.alertInteractor = alertInteractor;
    }

    @Override
    public void dismissAlert() {
        if (!removed) {
            streamData.setAlert(null);
            //remove this stream, as dont need to check again
            streamData.removeSelf();
            removed = true;
        }
    }

    @Override
    public void launchAlert() {
        ContentAlert alertToLaunch = streamData.getAlert();
        AppAlertView view = viewRef.get();
        // The click action launches only if a view is attached, but marking the alert accessed and
        // dismissing it happen either way.
        if (alertToLaunch != null && view != null) {
            view.launchClickAction(alertToLaunch.getClickAction());
        }
        if (streamData.getContentUri() != null) {
            alertInteractor.markAlertAccessed(streamData.getContentUri());
        }
        dismissAlert();
    }

    @Override
    public Class<AppAlertView> getViewType() {
        return AppAlertView.class;
    }

    @Override
    public void start() {
        // A cached alert is shown as is; only when there is none is a fetch started.
        if (streamData.getAlert() == null) {
            requestAlerts();
        }
    }

    @Override
    public void stop() {
        alertInteractor.cancelRequest();
    }

    @Override
    public void attachView(AppAlertView alertView) {
        viewRef = new WeakReference<>(alertView);
        ContentAlert alert = streamData.getAlert();
        if (alert != null) {
            showAlert(alertView, alert);
        }
        // retry() resubscribes whenever the refresh stream errors, so one failure does not end
        // refreshing. Each emitted value is ignored and only triggers a new request.
        refreshSubscription = refreshObservable
                .retry()
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        requestAlerts();
                    }
                });
    }

    @Override
    public void detach() {
        viewRef = new WeakReference<>(null);
        alertInteractor.cancelRequest();
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
    }

    @Override
    public void prepare(@NonNull PrepListener listener) {
        if (streamData.getAlert() != null) {
            //if already showing an alert prep complete
            listener.onPrepComplete();
        } else {
            //otherwise have ready for actions and make request
            prepCompleteListener = listener;
            // The listener is told that preparation goes on in the background; onAlerts later
            // calls onPrepComplete once.
            prepCompleteListener.onPrepBackgrounded();
        }
        //always request the latest alerts
        requestAlerts();
    }

    @Override
    public void cancelPrepare() {
        prepCompleteListener = null;
        alertInteractor.cancelRequest();
    }

    @Override
    public void onAlerts(List<ContentAlert> alerts) {
        // Only the first alert is used; the list must hold at least one entry, since get(0) is
        // called without a check.
        ContentAlert firstAlert = alerts.get(0);
        Optional<DateTime> alertEnd = firstAlert.getEndAlertDisplay();
        // Shown when it has no end time or the end is now or later. An alert whose end already
        // passed is treated as no alert and dismisses the stream.
        if (!alertEnd.isPresent() || !alertEnd.get().isBeforeNow()) {
            streamData.setAlert(firstAlert);
            if (prepCompleteListener != null) {
                prepCompleteListener.onPrepComplete();
                prepCompleteListener = null;
            }
            AppAlertView view = viewRef.get();
            if (view != null) {
                showAlert(view, firstAlert);
            }
        } else {
            onNoAlertsVisible();
        }
    }

    @Override
    public void onNoAlertsVisible() {
        //dismiss the alert, as there are not any to show
        dismissAlert();
    }

    private void requestAlerts() {
        // Without a content uri no request is made, so no callback arrives.
        if (streamData.getContentUri() != null) {
            alertInteractor.requestAlerts(streamData.getContentUri(), this);
        }
    }

    private void showAlert(AppAlertView view, ContentAlert alert) {
        AppAlertView.Icon icon;
        AppAlertView.Severity severity;
        // Weather alerts take their severity from the article style; every other type shows the
        // news icon at HIGH severity.
        if (Article.Type.WEATHER.equals(alert.getType())) {
            icon = AppAlertView.Icon.WEATHER;
            severity = parseSeverity(alert.getStyle());
        } else {
            icon = AppAlertView.Icon.NEWS;
            severity = AppAlertView.Severity.HIGH;
        }
        view.setAlertTitle(alert.getTitle());
        view.setBackground(alert.getBackgroundImageUri().orNull());
        view.setSeverity(severity);
        view.setIcon(icon);
    }

    private AppAlertView.Severity parseSeverity(Article.Style style) {
        AppAlertView.Severity severity;
        // NORMAL maps to LOW, IMPORTANT to MEDIUM and WARNING to HIGH; any other style throws
        // IllegalArgumentException.
        switch (style) {
            case NORMAL:
                severity = AppAlertView.Severity.LOW;
                break;
            case IMPORTANT:
                severity = AppAlertView.Severity.MEDIUM;
                break;
            case WARNING:
                severity = AppAlertView.Severity.HIGH;
                break;
            default:
                throw new IllegalArgumentException("Unknown Article Style " + style);
        }
        return severity;
    }

    public static class Factory implements StreamAdapter.PresenterFactory<ContentAlertStreamData, AppAlertView, AlertPresenter> {
        private final ContentAlertService alertService;
        private final Observable<String> refreshObservable;
        private final SharedPreferences prefs;

        public Factory(ContentAlertService alertService, Observable<String> refreshObservable, SharedPreferences prefs) {
            this.alertService = alertService;
            this.refreshObservable = refreshObservable;
            this.prefs = prefs;
        }

        @Override
        public boolean canCreate(@NonNull ContentAlertStreamData prepared) {
            return true;
        }

        @NonNull
        @Override
        public ContentAlertPresenter createPresenter(@NonNull ContentAlertStreamData prepared) {
            // Every presenter gets its own interactor but shares the service, refresh stream and
            // preferences held by the factory.
            return new ContentAlertPresenter(prepared, refreshObservable, new ContentAlertInteractor.Impl(alertService, prefs));
        }
    }
}
