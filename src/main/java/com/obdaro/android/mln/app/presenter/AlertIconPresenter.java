/*
 * Tracks how many alerts exist for one content URI and shows that count on a weakly held view.
 * attach registers for push monitoring and renders the cached count; each push then triggers a
 * fresh alert request, and its answer (onAlerts or onNoAlertsVisible) replaces the count and
 * re-renders if a view is still attached. detach drops the view, stops monitoring and cancels any
 * pending request.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.interactor.ContentAlertInteractor;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.uri.MlnUri;

import java.lang.ref.WeakReference;
import java.util.List;

public class AlertIconPresenter implements ContentAlertInteractor.Receiver, PushNotificationInteractor.Receiver {

    private final ContentAlertInteractor alertInteractor;
    private final PushNotificationInteractor pushInteractor;

    private final MlnUri contentUri;
    /**
     * Size of the last alert list received, or 0; starting at 0 means a view attached before any
     * answer shows zero.
     */
    private int alertCount = 0;
    /**
     * Weak so results that arrive after the view has been collected only update the count.
     */
    private WeakReference<View> viewRef = new WeakReference<View>(null);

    public AlertIconPresenter(MlnUri contentUri, ContentAlertInteractor alertInteractor, PushNotificationInteractor pushInteractor) {
        this.contentUri = contentUri;
        this.alertInteractor = alertInteractor;
        this.pushInteractor = pushInteractor;
    }

    public void refreshAlerts() {
        alertInteractor.requestAlerts(contentUri, this);
    }

    public void launchAlert() {
        View view = viewRef.get();
        if (view != null) {
            // The presenter's own URI is passed, so the view opens the same content the alerts
            // were requested for.
            view.openCategory(contentUri);
        }
    }

    public void attach(View view) {
        viewRef = new WeakReference<View>(view);
        pushInteractor.monitorAlerts(this);
        // Renders the cached count straight away instead of waiting for a request; refreshAlerts
        // must be called separately to fetch a new one.
        updateView(view);
    }

    public void detach() {
        viewRef = new WeakReference<View>(null);
        pushInteractor.endMonitoring();
        alertInteractor.cancelRequest();
    }

    @Override
    public void onAlerts(List<ContentAlert> alerts) {
        // For example, a list of 3 alerts sets the count to 3 and the view shows 3.
        alertCount = alerts.size();
        View view = viewRef.get();
        if (view != null) {
            updateView(view);
        }
    }

    @Override
    public void onNoAlertsVisible() {
        alertCount = 0;
        View view = viewRef.get();
        if (view != null) {
            updateView(view);
        }
    }

    @Override
    public void onNewPush(PushMessage pushMessage) {
        alertInteractor.requestAlerts(contentUri, this);
    }


    private void updateView(View view) {
        view.setAlertCount(alertCount);
    }

    public interface View {

        void openCategory(MlnUri contentUri);

        void setAlertCount(int alertCount);
    }
}
