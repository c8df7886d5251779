/*
 * Presents one live-tile alert cell in a stream. It keeps the alert on the shared stream data,
 * fetches fresh alerts through an alert interactor and draws them on a weakly held view. prepare
 * and attachView first reuse a cached alert if it can still be shown, then request an update, and
 * results come back through onLiveTileAlert or onNoAlertFound. A future-dated alert goes to a
 * delay interactor only while a prep listener is waiting, and onDelayComplete checks it again. An
 * expired alert, a future alert with no waiting listener, or no alert at all makes the item remove
 * itself, while detach and cancelPrepare cancel both interactors.
 */
package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.interactor.DelayInteractor;
import com.obdaro.android.mln.app.interactor.LiveTileAlertInteractor;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public class LiveTilePresenter implements AlertPresenter, Preparable,
    LiveTileAlertInteractor.AlertReceiver,
    DelayInteractor.Receiver<LiveTileAlert> {

  /**
   * canCreate accepts every live-tile item. Each presenter gets its own alert and delay
   * interactors but shares the service and the refresh stream.
   */
  public static class Factory implements StreamAdapter.PresenterFactory<LiveTileStreamData, AppAlertView, AlertPresenter> {
    private final AppAlertService service;
    private final Observable<String> refreshObservable;

    public Factory(AppAlertService service, Observable<String> refreshObservable) {
      this.service = service;
      this.refreshObservable = refreshObservable;
    }

    @Override
    public boolean canCreate(@NonNull LiveTileStreamData data) {
      return true;
    }

    @NonNull
    @Override
    public LiveTilePresenter createPresenter(@NonNull LiveTileStreamData data) {
      return new LiveTilePresenter(data, refreshObservable, new LiveTileAlertInteractor.Impl(service), new DelayInteractor.Impl<LiveTileAlert>());
    }
  }

  /**
   * The alert stored here is the cache that prepare and attachView reuse; setting it to null makes
   * those paths fetch instead.
   */
  private LiveTileStreamData streamData;
  private final Observable<String> refreshObservable;
  private final LiveTileAlertInteractor alertInteractor;
  private final DelayInteractor<LiveTileAlert> delayInteractor;

  /**
   * Set when prepare has to wait for a fetch. completePrepListener reports completion and clears
   * it, so a later alert does not report a second time.
   */
  @Nullable
  private PrepListener prepListener;
  /**
   * Starts as an empty reference so every viewRef.get() check works before the first attach.
   */
  private WeakReference<AppAlertView> viewRef = new WeakReference<>(null);
  private Subscription refreshSubscription;


  public LiveTilePresenter(LiveTileStreamData streamData,
                           Observable<String> refreshObservable,
                           LiveTileAlertInteractor alertInteractor,
                           DelayInteractor<LiveTileAlert> delayInteractor) {
    this.streamData = streamData;
    this.refreshObservable = refreshObservable;
    this.alertInteractor = alertInteractor;
    this.delayInteractor = delayInteractor;
  }

  @Override
  public void launchAlert() {
    // Opens the target only when the stored alert has a URI and a view is attached; otherwise the
    // tap does nothing.
    MlnUri uri = null;
    LiveTileAlert alert = streamData.getAlert();
    if (alert != null) {
      uri = alert.getTargetUri();
    }
    AppAlertView appAlertView = viewRef.get();
    if (uri != null && appAlertView != null) {
      appAlertView.launchUri(uri);
    }
  }

  @Override
  public void dismissAlert() {
    // Always throws, so callers must not offer dismissal for live tiles.
    throw new IllegalStateException("Live Tile Alerts aren't dismissible");
  }

  @Override
  public void prepare(@NonNull PrepListener listener) {
    LiveTileAlert oldAlert = streamData.getAlert();
    // A still-showable cached alert completes prep at once; otherwise the cache is cleared and the
    // listener is told the work continues in the background. In both cases a refresh is requested,
    // so even a showable cached alert gets re-checked.
    if ((oldAlert != null) && AppAlerts.shouldShowAlert(oldAlert, DateTime.now())) {
      showAlert(oldAlert);
      listener.onPrepComplete();
    } else {
      streamData.setAlert(null);
      prepListener = listener;
      prepListener.onPrepBackgrounded();
    }
    requestAlertUpdate();
  }

  @Override
  public void cancelPrepare() {
    alertInteractor.cancelRequest();
    delayInteractor.cancel();
  }

  @Override
  public void attachView(AppAlertView appAlertView) {
    // Re-attaching detaches first, so the old refresh subscription is unsubscribed and pending
    // work is cancelled before a new one starts.
    if (viewRef.get() != null) {
      detach();
    }
    viewRef = new WeakReference<>(appAlertView);
    LiveTileAlert alert = streamData.getAlert();
    // Unlike prepare, a showable cached alert skips the fetch here; later refresh emissions still
    // trigger one.
    if ((alert != null) && AppAlerts.shouldShowAlert(alert, DateTime.now())) {
      showAlert(alert);
    } else {
      requestAlertUpdate();
    }
    // Each refresh emission starts a new fetch. An error is only logged, and under RxJava's
    // contract it ends this subscription.
    refreshSubscription = refreshObservable.subscribe(new Action1<String>() {
      @Override
      public void call(String s) {
        requestAlertUpdate();
      }
    }, new Action1<Throwable>() {
      @Override
      public void call(Throwable throwable) {
        Timber.e(throwable, "Refresh subscription in live tile alert failed");
      }
    });
  }

  @Override
  public void detach() {
    // With the view cleared, results that still arrive update streamData but draw nothing.
    viewRef = new WeakReference<>(null);
    if (refreshSubscription != null) {
      refreshSubscription.unsubscribe();
      refreshSubscription = null;
    }
    delayInteractor.cancel();
    alertInteractor.cancelRequest();
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public Class<AppAlertView> getViewType() {
    return AppAlertView.class;
  }

  @Override
  public void onDelayComplete(LiveTileAlert liveTileAlert) {
    streamData.setAlert(liveTileAlert);
    // Re-checked because time has passed while waiting; the alert is stored before the check
    // either way.
    if (!AppAlerts.shouldShowAlert(liveTileAlert, DateTime.now())) {
      Timber.d("tile alert shouldn't be show after delay alert = %s , now = %s", liveTileAlert.getStartDisplay().get(), DateTime.now());
      clearAlert();
    } else {
      Timber.d("showing delayed alert and telling the prepListener we are ready");
      showAlert(liveTileAlert);
      completePrepListener();
    }
  }

  @Override
  public void onLiveTileAlert(LiveTileAlert alert) {
    DateTime startTime = alert.getStartDisplay().orNull();
    DateTime endTime = alert.getEndDisplay().orNull();
    // Cases in order: an end time at or before now means expired; a start time after now means not
    // yet due; anything else is shown. A missing start or end time counts as unbounded.
    if ((endTime != null) && !endTime.isAfterNow()) {
      Timber.d("Clearing expired live tile alert");
      clearAlert();
    } else if ((startTime != null) && startTime.isAfterNow()) {
      if (prepListener != null) {
        // only try to delay until the startTime if we are actively trying to prepare this item
        streamData.setAlert(null);
        // Example: a start 90.4 s away gives getStandardSeconds() of 90, so the delay is 91 s and
        // onDelayComplete runs just after the start rather than a fraction before it.
        Duration delayTime = new Duration(DateTime.now(), startTime);
        delayInteractor.startDelay(this, alert, 1 + delayTime.getStandardSeconds(), TimeUnit.SECONDS);
        Timber.d("Delaying live tile alert that starts in %d seconds", delayTime.getStandardSeconds());
      } else {
        Timber.d("Clearing existing alert because the new alert hasn't started yet");
        clearAlert();
      }
    } else {
      Timber.d("Showing live alert");
      streamData.setAlert(alert);
      showAlert(alert);
      completePrepListener();
    }
  }

  @Override
  public void onNoAlertFound() {
    clearAlert();
  }

  private void showAlert(LiveTileAlert alert) {
    AppAlertView view = viewRef.get();
    if (view != null) {
      view.setAlertTitle(alert.getTitle());
      view.setBackground(alert.getBackgroundImageUri().orNull());
      // Severity is always cleared for live tiles, and the icon falls back to DEFAULT when the
      // alert has none.
      view.setSeverity(null);
      Optional<String> iconUriOptional = alert.getIconUri();
      if (iconUriOptional.isPresent()) {
        view.setIcon(iconUriOptional.get());
      } else {
        view.setIcon(AppAlertView.Icon.DEFAULT);
      }
    }
  }

  private void requestAlertUpdate() {
    // Cancelling any pending delay first keeps an older delayed alert from overwriting the newer
    // fetch result.
    delayInteractor.cancel();
    alertInteractor.requestLiveTileAlert(this);
  }

  private void clearAlert() {
    streamData.setAlert(null);
    // The stored alert is cleared before the item removes itself from the stream.
    streamData.removeSelf();
  }

  private void completePrepListener() {
    if (prepListener != null) {
      prepListener.onPrepComplete();
      prepListener = null;
    }
  }
}
