package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import com.ixrotor.android.mln.streams.adapter.ListPresenter;

/**
 * Manages the presentation of in app alerts in the stream
 */
public interface AlertPresenter extends ListPresenter<AppAlertView> {
    /** Open the Alerts content */
    void launchAlert();

    /** Dismiss the alert from the stream */
    void dismissAlert();
}
